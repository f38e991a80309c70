/*
 * Keeps one process-wide instance tied to the application context and turns resource names into
 * ids with getIdentifier in the app's own package, throwing instead of returning 0 when a name is
 * unknown.
 */
package com.calvoria.ij.h.util;

import android.content.Context;

/**
 * Looks up the app's resources by name, so the SDK needs no R class of its own.
 */
public final class ResoureExchange {
    private static ResoureExchange instance;
    private final Context context;

    private ResoureExchange(Context context) {
        // The application context, not the caller's activity, is stored, so the singleton does not
        // hold on to a screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized ResoureExchange getInstance(Context context) {
        // Only the first caller's context is used; later arguments are ignored.
        if (instance == null) {
            instance = new ResoureExchange(context);
        }
        return instance;
    }

    public int getDrawableId(String name) throws NoSuchFieldException {
        return getId(name, "drawable");
    }

    public int getIdId(String name) throws IllegalAccessException, NoSuchFieldException {
        return getId(name, "id");
    }

    private int getId(String name, String type) throws NoSuchFieldException {
        // A null or blank name skips the lookup and is treated like an unknown one.
        int id = TsUtil.isEmpty(name) ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            throw new NoSuchFieldException(type + " " + name);
        }
        return id;
    }
}
