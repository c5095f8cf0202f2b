/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc.audio;

import android.content.Context;

/** An audio device module that records and plays nothing; it only stores the microphone mute. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private volatile boolean microphoneMute;

    /** Builds a module; every setting is ignored. */
    public static class Builder {
        private Builder() {}

        public Builder setAudioSource(int audioSource) {
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    private JavaAudioDeviceModule() {}

    public static Builder builder(Context context) {
        return new Builder();
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public void release() {}
}
