/*
 * Derives the file provider authority from the package name, so every app embedding this code gets
 * its own authority.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;

/**
 * The authority of the app's file provider (declared in the manifest as
 * "${applicationId}.funnetworks.fileprovider").
 */
public class FunnetworkFileProvider {

    public static String getFileProviderAuth(Context context) {
        return context.getPackageName() + ".funnetworks.fileprovider";
    }
}
