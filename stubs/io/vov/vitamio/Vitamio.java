// Stand-in for the Vitamio media engine: it needs no native libraries.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context) {
        return true;
    }
}
