/*
 * An adapter base that fades item views in on first display, with each view's String tag as the
 * key. Subclasses call fadeIn from their binding code, and a view's tag must be set before that
 * call. The set of already-seen keys is the only state kept here.
 */
package com.fenrelia.appcenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;

import com.fenrelia.appcenter.download2.ResourceUtil;

import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Fades each item view in once per URL, read from the view's tag, so rebinding a row after
 * scrolling does not replay the animation. Past ten URLs the oldest is forgotten.
 */
public abstract class FadeInBaseAdapter extends BaseAdapter {
    protected Context context;

    public FadeInBaseAdapter(Context context) {
        this.context = context;
    }

    private int maxCacheSize = 10;
    /**
     * The LinkedHashSet keeps insertion order, so iterator().next() yields the oldest key.
     */
    private HashSet<String> loadedUrls = new LinkedHashSet<String>();

    protected void fadeIn(View view) {
        fadeIn(view, 300);
    }

    /**
     * The tag is cast to String, so a view tagged with another type throws here. The offset delays
     * the start in milliseconds, and the duration is fixed at 600 ms whatever the animation
     * resource says.
     */
    protected void fadeIn(View view, long offset) {
        String url = (String) view.getTag();
        if (!loadedUrls.contains(url)) {
            loadedUrls.add(url);
            Animation animation = AnimationUtils.loadAnimation(context,
                                  ResourceUtil.getAnimId(context, "ac_fade_in"));
            animation.setDuration(600);
            animation.setStartOffset(offset);
            animation.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(animation);
            // The trim runs after the add, so adding an 11th key makes the size 11, which is over
            // 10, and the first key is removed. That view would fade again if shown later.
            if (isCacheFull()) {
                loadedUrls.remove(loadedUrls.iterator().next());
            }
        }
    }

    private boolean isCacheFull() {
        if (loadedUrls.size() > maxCacheSize) {
            return true;
        }
        return false;
    }
}
