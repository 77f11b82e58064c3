/*
 * Looks up resource ids by name and type in the app's own package, with thin wrappers for the id,
 * layout, drawable and anim types; the lookup yields 0 when nothing matches.
 */
package org.ox.ui.statusbar;

import android.content.Context;

/**
 * 按名称查找应用包内的资源 id，找不到时返回 0
 */
public class ResourceUtils {

    private final Context context;

    public ResourceUtils(Context context) {
        // Keeps the application context when one exists, so an Activity passed in is not held by
        // this helper.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public int getViewId(String name) {
        return getResourceId(name, "id");
    }

    public int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }

    public int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public int getAnimId(String name) {
        return getResourceId(name, "anim");
    }

    public int getResourceId(String name, String type) {
        // Names are searched only in the package of the stored context.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
