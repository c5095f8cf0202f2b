/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

/** Makes peer connections, sources and tracks. */
public class PeerConnectionFactory {
    private static volatile boolean initialized;

    private volatile boolean disposed;

    /** Options for initialize; all of them are ignored. */
    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {}

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /** Builds a factory; the audio device module and codec factories are ignored. */
    public static class Builder {
        private Builder() {}

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        /** Throws IllegalStateException unless PeerConnectionFactory.initialize was called first. */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a factory");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {}

    public static void initialize(InitializationOptions options) {
        // Here initialize only sets a flag and loads no native library, so the options go unused,
        // unlike WebRTC, which loads and sets up its native code here.
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Never null here; the configuration is ignored. */
    public PeerConnection createPeerConnection(
            PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkNotDisposed();
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        // The source is ignored here and the track is not tied to it, unlike WebRTC, which builds
        // the track on that source; createVideoTrack does the same.
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        return new VideoTrack(id);
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed");
        }
    }
}
