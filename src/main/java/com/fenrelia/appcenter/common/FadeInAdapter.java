package com.fenrelia.appcenter.common;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;

import com.fenrelia.appcenter.download2.ResourceUtil;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 带有渐显动画的Adapter，提供了渐显动画的方法和图片缓存处理，在每个渐显的item控件的tag中设置图片url（imageView.setTag(imageUrl)、button.setTag(imageUrl)）
 * 
 */
public abstract class FadeInAdapter<T> extends ArrayAdapter<T> {

	protected Context context;

	public FadeInAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
		this.context = context;
	}

	// 最大缓存
	private int maxCacheSize = 10;
	private HashSet<String> loadedUrls = new LinkedHashSet<String>();

	/**
	 * A 300 ms delay plus the 600 ms animation makes the view fully shown 900 ms after the call.
	 */
	protected void fadeIn(View view) {
		fadeInWithDelay(view, 300);
	}

	protected void fadeInWithDelay(View view, long delay) {
		String imageUrl = (String) view.getTag();

		// Each url fades in only the first time it is seen, so rebound rows do not fade again
		// while scrolling; past ten urls the oldest is forgotten. The view tag must be a String
		// or the cast throws; a null tag counts as one url.
		if (!loadedUrls.contains(imageUrl)) {

			loadedUrls.add(imageUrl);

			// 创建渐现的动画
			Animation animation = AnimationUtils.loadAnimation(context,
					ResourceUtil.getAnimId(context, "ac_fade_in"));
			animation.setDuration(600);
			animation.setStartOffset(delay);
			animation.setInterpolator(new DecelerateInterpolator());
			view.startAnimation(animation);

			if (isCacheFull()) {
				loadedUrls.remove(loadedUrls.iterator().next());
			}
		}
	}

	/**
	 * True once more than maxCacheSize urls are held, i.e. at the 11th.
	 */
	private boolean isCacheFull() {

		if (loadedUrls.size() > maxCacheSize) {
			return true;
		} else {
			return false;
		}
	}

}
