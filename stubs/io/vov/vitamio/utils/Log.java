// Stand-in for the Vitamio media engine: its log, to android.util.Log.
package io.vov.vitamio.utils;

import android.text.TextUtils;

public class Log {
    public static void i(String tag, Object... msg) {
        android.util.Log.i(tag, TextUtils.join(" ", msg));
    }

    public static void e(String tag, Object... msg) {
        android.util.Log.e(tag, TextUtils.join(" ", msg));
    }
}
