package org.webrtc;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Stand-in for the WebRTC engine's peer connection. It sends no packets: an offer or answer lists
 * the audio tracks of the streams added ("a=msid:<stream> <track>" lines), a remote description
 * builds the remote streams from that list, setting the local description gives one host
 * candidate, and ICE is CONNECTED once a remote description and a remote candidate are in.
 * Callbacks run on the caller's thread.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    private static final String MSID = "a=msid:";
    private final Observer observer;
    private final LinkedList<MediaStream> localStreams = new LinkedList<MediaStream>();
    private boolean remoteDescription;
    private boolean remoteCandidate;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * The constraints are ignored here; the real engine reads them when building the offer.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, localSdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, localSdp()));
    }

    private String localSdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append(MSID).append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
    }

    /**
     * No signaling state or SDP check is made, so any text is accepted; the real engine reports
     * bad descriptions through onSetFailure.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = true;
        sdpObserver.onSetSuccess();
        LinkedHashMap<String, MediaStream> streams = new LinkedHashMap<String, MediaStream>();
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith(MSID)) {
                String[] ids = line.substring(MSID.length()).split(" ");
                if (!streams.containsKey(ids[0])) {
                    streams.put(ids[0], new MediaStream(ids[0]));
                }
                streams.get(ids[0]).addTrack(new AudioTrack(ids[1]));
            }
        }
        for (MediaStream stream : streams.values()) {
            observer.onAddStream(stream);
        }
        checkConnected();
    }

    /**
     * The candidate is ignored and true is returned; the real engine parses it and can reject it.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidate = true;
        checkConnected();
        return true;
    }

    private void checkConnected() {
        // Jumps from NEW to CONNECTED with no CHECKING, which the real engine reports first.
        if (remoteDescription && remoteCandidate && iceState == IceConnectionState.NEW) {
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    public void close() {
        iceState = IceConnectionState.CLOSED;
        observer.onIceConnectionChange(iceState);
    }
}
