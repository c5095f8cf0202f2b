/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows.
 */
package org.webrtc;

import java.util.Locale;

/** An offer or answer and its SDP text. */
public class SessionDescription {
    public enum Type {
        OFFER, ANSWER;

        /** "offer" or "answer", in any letter case. */
        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.ROOT));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
