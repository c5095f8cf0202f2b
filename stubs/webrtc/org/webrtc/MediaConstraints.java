/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Key/value options for createOffer, createAnswer and createAudioSource. */
public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** True if a mandatory pair sets this key to "true". */
    static boolean isTrue(MediaConstraints constraints, String key) {
        if (constraints == null) {
            return false;
        }
        for (KeyValuePair pair : constraints.mandatory) {
            if (key.equals(pair.key) && "true".equals(pair.value)) {
                return true;
            }
        }
        return false;
    }
}
