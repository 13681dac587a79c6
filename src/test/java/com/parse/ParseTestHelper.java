package com.parse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Parse initialises once per JVM; Robolectric makes a new Aplicacion for every test, so the SDK is
 * taken down between tests. Also tells whether Parse has work under way.
 */
public class ParseTestHelper {
    public static void destroy() {
        // The queue's connectivity notifier is never set up under Robolectric, so its onDestroy fails.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }

    /** No request on the network and no background task of Parse's running or queued. */
    public static boolean isIdle() {
        return idle(ParseRequest.NETWORK_EXECUTOR) && idle(bolts.Task.BACKGROUND_EXECUTOR);
    }

    private static boolean idle(ExecutorService executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }
}
