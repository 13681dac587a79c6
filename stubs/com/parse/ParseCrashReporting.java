// Stand-in for Parse's crash-reporting add-on (ParseCrashReporting); does nothing.
package com.parse;

import android.content.Context;

public class ParseCrashReporting {
    public static void enable(Context context) {
    }
}
