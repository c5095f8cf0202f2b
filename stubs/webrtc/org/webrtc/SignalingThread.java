/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows. The one background thread on which every stand-in callback runs.
 */
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single daemon thread, like WebRTC's signalling thread: observers are called here, in the order
 * the work was posted, never inside the caller and never on the Android main looper.
 */
final class SignalingThread {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "webrtc-stand-in-signaling");
        thread.setDaemon(true);
        return thread;
    });

    private SignalingThread() {}

    /** Runs the task later on the signalling thread; an exception it throws is printed. */
    static void post(Runnable task) {
        EXECUTOR.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }
}
