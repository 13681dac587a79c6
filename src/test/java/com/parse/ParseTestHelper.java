package com.parse;

/**
 * Parse initialises once per JVM; Robolectric makes a new Aplicacion for every test, so the SDK is
 * taken down between tests.
 */
public class ParseTestHelper {
    public static void destroy() {
        // The queue's connectivity notifier is never set up under Robolectric, so its onDestroy fails.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
