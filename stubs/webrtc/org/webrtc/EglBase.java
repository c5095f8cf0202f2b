/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

/** An EGL rendering context holder; no EGL is used. */
public interface EglBase {
    /** The shareable context of an EglBase. */
    interface Context {}

    static EglBase create() {
        return create(null);
    }

    /** A new EglBase; the shared context is ignored. */
    static EglBase create(Context sharedContext) {
        Context context = new Context() {};
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
