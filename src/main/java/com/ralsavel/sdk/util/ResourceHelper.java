/*
 * Resolves resource ids by name at runtime from the context's own package, with one method per
 * resource type.
 */
package com.ralsavel.sdk.util;

import android.content.Context;

public class ResourceHelper {

    /**
     * getIdentifier returns 0 when no resource matches name and type. The lookup uses
     * context.getPackageName(), so every named resource must exist in the host app's package.
     */
    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return get(context, name, "string");
    }

    public static int getStyleId(Context context, String name) {
        return get(context, name, "style");
    }

    public static int getDrawableId(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int getArrayId(Context context, String name) {
        return get(context, name, "array");
    }
}
