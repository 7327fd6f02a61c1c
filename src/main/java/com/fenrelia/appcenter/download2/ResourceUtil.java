/*
 * Maps a resource name and type to its id through Resources.getIdentifier; each typed method only
 * fixes the type string passed to getResId.
 */
package com.fenrelia.appcenter.download2;

import android.content.Context;

/**
 * 按名称查找资源id
 * <p>Every resource of the SDK is found by name in the context's package, so the SDK's resources
 * may be merged into a host game's. An unknown name gives 0.
 */
public class ResourceUtil {

    public static int getLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    public static int getStyleId(Context context, String name) {
        return getResId(context, name, "style");
    }

    public static int getAnimId(Context context, String name) {
        return getResId(context, name, "anim");
    }

    public static int getColorId(Context context, String name) {
        return getResId(context, name, "color");
    }

    private static int getResId(Context context, String name, String type) {
        // Searches the package of the context passed, such as the host game's package when the SDK
        // runs inside it.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
