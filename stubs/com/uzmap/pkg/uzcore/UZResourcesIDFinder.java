// Stand-in for the APICloud app engine: resource ids by name, in the app's package.
package com.uzmap.pkg.uzcore;

import android.app.ActivityThread;
import android.app.Application;

public class UZResourcesIDFinder {
    public static int getResLayoutID(String name) {
        return find(name, "layout");
    }

    public static int getResIdID(String name) {
        return find(name, "id");
    }

    public static int getResDrawableID(String name) {
        return find(name, "drawable");
    }

    private static int find(String name, String type) {
        Application app = ActivityThread.currentApplication();
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }
}
