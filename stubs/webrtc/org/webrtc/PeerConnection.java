/*
 * Stand-in for org.webrtc (the native library cannot load here), written for this project; no
 * media flows. The connection writes plain SDP text for its tracks and counts as connected once an
 * offer and its answer are both set.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One peer connection. Every observer call runs later on the shared signalling thread, in the
 * order the work was asked for.
 *
 * <p>Each m-line is a section with a kind ("audio" or "video"), at most one local track and, once
 * the remote side says it sends on that m-line, one remote track. Setting an answer (local or
 * remote) returns the signalling state to STABLE; the first time that happens the connection
 * reports ICE CHECKING, ICE CONNECTED and CONNECTED. All methods but dispose() throw
 * IllegalStateException after dispose(), and work queued before it is dropped.
 */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum TcpCandidatePolicy { ENABLED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { NEGOTIATE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum IceConnectionState { CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }

    public enum PeerConnectionState { CONNECTED, FAILED }

    /** A STUN or TURN server; it is never contacted. */
    public static class IceServer {
        final List<String> urls;
        final String username;
        final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(List.of(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(List.copyOf(urls));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /** Connection settings; they are stored and ignored. */
    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy =
                ContinualGatheringPolicy.GATHER_CONTINUALLY;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.MAXBUNDLE;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Told about the connection's progress, on the signalling thread. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        /** Never called here. */
        void onIceCandidatesRemoved(IceCandidate[] candidates);

        /** Called once, when the first remote tracks arrive, with the stream holding them all. */
        void onAddStream(MediaStream stream);

        /** Never called here. */
        void onRemoveStream(MediaStream stream);

        /** Never called here. */
        void onDataChannel(DataChannel dataChannel);

        /** Never called here. */
        void onRenegotiationNeeded();

        default void onConnectionChange(PeerConnectionState newState) {}

        default void onTrack(RtpTransceiver transceiver) {}

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    /** One m-line of this connection. */
    private static final class Section {
        final String kind;
        MediaStreamTrack localTrack;
        RtpTransceiver remote;

        Section(String kind) {
            this.kind = kind;
        }
    }

    /** One m-line read from SDP text. */
    private static final class MLine {
        final String kind;
        String direction = "sendrecv";

        MLine(String kind) {
            this.kind = kind;
        }
    }

    private static final List<String> DIRECTIONS =
            List.of("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive");
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);

    private final Observer observer;
    private final int port = NEXT_PORT.getAndIncrement();
    private final MediaStream remoteStream = new MediaStream("remote-" + port);
    private volatile boolean disposed;

    // Guarded by this.
    private final List<Section> sections = new ArrayList<>();
    private List<MLine> remoteOffer = List.of();
    private SignalingState signalingState = SignalingState.STABLE;
    private int sdpVersion;
    private boolean gathered;
    private boolean iceRestart;
    private boolean connected;
    private boolean streamAnnounced;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Makes an offer with one m-line per section. OfferToReceiveAudio / OfferToReceiveVideo set to
     * "true" add a receive-only m-line of that kind if there is none yet; IceRestart set to "true"
     * makes the next local offer gather candidates again.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        checkNotDisposed();
        post(() -> {
            String sdp;
            synchronized (this) {
                if (MediaConstraints.isTrue(constraints, "IceRestart")) {
                    iceRestart = true;
                }
                addReceiveOnly(constraints, "OfferToReceiveAudio", "audio");
                addReceiveOnly(constraints, "OfferToReceiveVideo", "video");
                List<String> directions = new ArrayList<>();
                for (Section section : sections) {
                    directions.add(direction(section.localTrack != null, true));
                }
                sdp = writeSdp(directions);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    /** Answers the remote offer m-line for m-line; the constraints are ignored. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        checkNotDisposed();
        post(() -> {
            String sdp = null;
            synchronized (this) {
                if (signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                    List<String> directions = new ArrayList<>();
                    for (int i = 0; i < remoteOffer.size(); i++) {
                        String remote = remoteOffer.get(i).direction;
                        boolean remoteSends = sends(remote);
                        boolean remoteReceives = remote.equals("sendrecv") || remote.equals("recvonly");
                        boolean localSends = sections.get(i).localTrack != null && remoteReceives;
                        directions.add(direction(localSends, remoteSends));
                    }
                    sdp = writeSdp(directions);
                }
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        checkNotDisposed();
        post(() -> setDescription(sdpObserver, sdp, true));
    }

    /** Also delivers a remote track for each new m-line on which the remote side sends. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        checkNotDisposed();
        post(() -> setDescription(sdpObserver, sdp, false));
    }

    /** Accepts every candidate. */
    public boolean addIceCandidate(IceCandidate candidate) {
        checkNotDisposed();
        return true;
    }

    /**
     * Puts the track on the first section of its kind without a local track, or on a new section.
     * Adding the same track twice throws IllegalStateException. The stream ids are ignored.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        checkNotDisposed();
        if (track == null) {
            throw new NullPointerException("track");
        }
        Section free = null;
        for (Section section : sections) {
            if (section.localTrack == track) {
                throw new IllegalStateException("Track " + track.id() + " was already added");
            }
            if (free == null && section.localTrack == null && section.kind.equals(track.kind())) {
                free = section;
            }
        }
        if (free == null) {
            free = new Section(track.kind());
            sections.add(free);
        }
        free.localTrack = track;
        return new RtpSender();
    }

    /** The receivers of the remote tracks delivered so far. */
    public synchronized List<RtpReceiver> getReceivers() {
        checkNotDisposed();
        List<RtpReceiver> receivers = new ArrayList<>();
        for (Section section : sections) {
            if (section.remote != null) {
                receivers.add(section.remote.getReceiver());
            }
        }
        return receivers;
    }

    /**
     * Delivers one "inbound-rtp" entry per remote audio track (kind, audioLevel, packetsLost,
     * packetsReceived, all zero) and one "candidate-pair" entry (state "succeeded" once connected,
     * else "in-progress"; currentRoundTripTime 0.01 s).
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        checkNotDisposed();
        post(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            synchronized (this) {
                for (int i = 0; i < sections.size(); i++) {
                    Section section = sections.get(i);
                    if (section.remote != null && section.kind.equals("audio")) {
                        Map<String, Object> members = new LinkedHashMap<>();
                        members.put("kind", "audio");
                        members.put("audioLevel", 0.0);
                        members.put("packetsLost", 0);
                        members.put("packetsReceived", 0L);
                        stats.put("IT" + i, new RTCStats("inbound-rtp", members));
                    }
                }
                Map<String, Object> pair = new LinkedHashMap<>();
                pair.put("state", connected ? "succeeded" : "in-progress");
                pair.put("currentRoundTripTime", 0.01);
                stats.put("CP" + port, new RTCStats("candidate-pair", pair));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    /** Closes the connection; calling it again does nothing. */
    public void dispose() {
        disposed = true;
    }

    private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        String error;
        SignalingState oldState;
        SignalingState newState;
        List<RtpTransceiver> added = new ArrayList<>();
        boolean announce = false;
        int candidates = 0;
        boolean connect = false;
        synchronized (this) {
            oldState = signalingState;
            newState = nextState(sdp, local);
            List<MLine> lines = newState == null ? List.of() : mediaLines(sdp.description);
            if (newState == null) {
                error = describeStateError(sdp, local);
            } else {
                error = local ? null : matchSections(lines);
            }
            if (error == null) {
                signalingState = newState;
                if (local) {
                    boolean restart = iceRestart && sdp.type == SessionDescription.Type.OFFER;
                    if (!gathered || restart) {
                        gathered = true;
                        iceRestart = false;
                        candidates = lines.size();
                    }
                } else {
                    if (sdp.type == SessionDescription.Type.OFFER) {
                        remoteOffer = lines;
                    }
                    for (int i = 0; i < lines.size(); i++) {
                        RtpTransceiver transceiver = addRemoteTrack(sections.get(i), lines.get(i), i);
                        if (transceiver != null) {
                            added.add(transceiver);
                        }
                    }
                    announce = !added.isEmpty() && !streamAnnounced;
                    streamAnnounced |= announce;
                }
                connect = newState == SignalingState.STABLE && !connected;
                connected |= connect;
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        if (newState != oldState) {
            observer.onSignalingChange(newState);
        }
        for (RtpTransceiver transceiver : added) {
            observer.onAddTrack(transceiver.getReceiver(), new MediaStream[] {remoteStream});
            observer.onTrack(transceiver);
        }
        if (announce) {
            observer.onAddStream(remoteStream);
        }
        sdpObserver.onSetSuccess();
        int candidateCount = candidates;
        boolean reportConnected = connect;
        if (candidateCount > 0 || reportConnected) {
            post(() -> {
                if (candidateCount > 0) {
                    gatherCandidates(candidateCount);
                }
                if (reportConnected) {
                    observer.onIceConnectionChange(IceConnectionState.CHECKING);
                    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                    observer.onConnectionChange(PeerConnectionState.CONNECTED);
                }
            });
        }
    }

    /** The signalling state after setting this description, or null if it cannot be set now. */
    private SignalingState nextState(SessionDescription sdp, boolean local) {
        if (sdp == null || sdp.type == null || sdp.description == null) {
            return null;
        }
        SignalingState haveLocal = SignalingState.HAVE_LOCAL_OFFER;
        SignalingState haveRemote = SignalingState.HAVE_REMOTE_OFFER;
        SignalingState offerState = local ? haveLocal : haveRemote;
        SignalingState answerNeeds = local ? haveRemote : haveLocal;
        if (sdp.type == SessionDescription.Type.OFFER) {
            boolean allowed = signalingState == SignalingState.STABLE || signalingState == offerState;
            return allowed ? offerState : null;
        }
        return signalingState == answerNeeds ? SignalingState.STABLE : null;
    }

    private String describeStateError(SessionDescription sdp, boolean local) {
        if (sdp == null || sdp.type == null || sdp.description == null) {
            return "SessionDescription is null";
        }
        String which = local ? "local " : "remote ";
        String type = sdp.type.name().toLowerCase(Locale.ROOT);
        return "Failed to set " + which + type + " in state " + signalingState;
    }

    /**
     * Checks that each remote m-line has the kind of the section at its position and adds sections
     * for remote m-lines past the end. Returns an error message, or null.
     */
    private String matchSections(List<MLine> lines) {
        for (int i = 0; i < lines.size() && i < sections.size(); i++) {
            if (!sections.get(i).kind.equals(lines.get(i).kind)) {
                return "m-line " + i + " is " + lines.get(i).kind + " but the local m-line " + i
                        + " is " + sections.get(i).kind;
            }
        }
        for (int i = sections.size(); i < lines.size(); i++) {
            sections.add(new Section(lines.get(i).kind));
        }
        return null;
    }

    /** Gives the section a remote track if the remote side sends audio or video on it and it has none yet. */
    private RtpTransceiver addRemoteTrack(Section section, MLine line, int index) {
        if (section.remote != null || !sends(line.direction)) {
            return null;
        }
        String id = line.kind + "-" + port + "-" + index;
        MediaStreamTrack track;
        if (line.kind.equals("audio")) {
            AudioTrack audio = new AudioTrack(id);
            remoteStream.audioTracks.add(audio);
            track = audio;
        } else if (line.kind.equals("video")) {
            VideoTrack video = new VideoTrack(id);
            remoteStream.videoTracks.add(video);
            track = video;
        } else {
            return null;
        }
        section.remote = new RtpTransceiver(new RtpReceiver(track));
        return section.remote;
    }

    private void gatherCandidates(int count) {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (int i = 0; i < count; i++) {
            String line = "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host";
            observer.onIceCandidate(new IceCandidate(String.valueOf(i), i, line));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void addReceiveOnly(MediaConstraints constraints, String key, String kind) {
        if (!MediaConstraints.isTrue(constraints, key)) {
            return;
        }
        for (Section section : sections) {
            if (section.kind.equals(kind)) {
                return;
            }
        }
        sections.add(new Section(kind));
    }

    /** SDP text for the first directions.size() sections, with these directions. */
    private String writeSdp(List<String> directions) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(port).append(' ').append(++sdpVersion).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("a=group:BUNDLE");
        for (int i = 0; i < directions.size(); i++) {
            sdp.append(' ').append(i);
        }
        sdp.append("\r\n");
        for (int i = 0; i < directions.size(); i++) {
            Section section = sections.get(i);
            boolean audio = section.kind.equals("audio");
            sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? 111 : 96);
            sdp.append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=mid:").append(i).append("\r\n");
            sdp.append("a=").append(directions.get(i)).append("\r\n");
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 VP8/90000").append("\r\n");
            if (sends(directions.get(i))) {
                sdp.append("a=msid:stream ").append(section.localTrack.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    /** The kind and direction of each m-line of an SDP text, in order. */
    private static List<MLine> mediaLines(String sdp) {
        List<MLine> lines = new ArrayList<>();
        for (String raw : sdp.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                lines.add(new MLine(line.substring(2).split(" ", 2)[0]));
            } else if (!lines.isEmpty() && DIRECTIONS.contains(line)) {
                lines.get(lines.size() - 1).direction = line.substring(2);
            }
        }
        return lines;
    }

    private static String direction(boolean send, boolean receive) {
        if (send) {
            return receive ? "sendrecv" : "sendonly";
        }
        return receive ? "recvonly" : "inactive";
    }

    private static boolean sends(String direction) {
        return direction.equals("sendrecv") || direction.equals("sendonly");
    }

    /** Runs the work on the signalling thread unless the connection is disposed by then. */
    private void post(Runnable work) {
        SignalingThread.post(() -> {
            if (!disposed) {
                work.run();
            }
        });
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnection has been disposed");
        }
    }
}
