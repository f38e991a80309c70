/*
 * Looks up resource ids by name and type in the app's own package at runtime, so callers need no
 * generated R class. getIdentifier returns 0 when no resource of that name and type exists, and
 * every getter passes that 0 on to the caller.
 */
package cn.norrovia.utils;

import android.content.Context;

/**
 * 按名字查找资源id
 */
public class CPResourceUtil {

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }
}
