/*
 * Resolves resource ids at run time by name and type in the app's own package. getIdentifier
 * returns 0 when no resource matches, so callers must check for 0.
 */
package com.renlalia.main;

import android.content.Context;

/**
 * Looks up the app's resources by name, so that plug-ins compiled apart from the game's R find
 * them.
 */
public class Resources {
    public static int getStringResource(Context context, String name) {
        return getResource(context, name, "string");
    }

    public static int getDrawableResource(Context context, String name) {
        return getResource(context, name, "drawable");
    }

    private static int getResource(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
