/*
 * Builds one local audio stream when the client is constructed. It shares that stream with a Peer
 * made for each other room member. Signaling arrives as JSON text over RtcWebSocket, and onMessage
 * routes it by eventName to drive the offer, answer and candidate exchange on the matching Peer. A
 * joiner offers to every connection listed in _peers, while a member already in the room only
 * creates a Peer on _new_peer and answers the offer that follows. Destroy tears down the peers,
 * the local stream, the handler and the socket in that order, then reports a leave.
 */
package com.torlarex.mutiaudiortc;

import android.app.Activity;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Holds one peer connection per other member of the room (an audio mesh) and talks to the
 * signaling server through RtcWebSocket. Socket events and peer connection callbacks are handed
 * to the main looper, so the listener and the fields here are used on the main thread only.
 */
public class WebRtcClient {
    private final static String TAG = WebRtcClient.class.getCanonicalName();

    /**
     * Bound to the main looper; every socket event and every peer callback that touches peers,
     * socket or the listener is posted through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PeerConnectionFactory factory;
    /**
     * Keyed by the remote member's socketId; a Peer puts itself here in its constructor and
     * removePeer takes it out.
     */
    private HashMap<String, Peer> peers = new HashMap<String, Peer>();
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
    private PeerConnectionParameters pcParams;
    /**
     * One empty constraints object shared by every peer connection, offer and answer.
     */
    private MediaConstraints pcConstraints = new MediaConstraints();
    private MediaStream localMS;
    private RtcListener mListener;
    private RtcWebSocket socket;
    private RtcMessageHandler messageHandler;
    /**
     * Set from the "you" field of _connected; it stays null until then, so a leave reported
     * earlier carries null.
     */
    private String callId;

    public interface RtcListener {
        void onConnected(String callId);

        void onJoinedRoom(String userId);

        void onLeaveRoom(String callId);

        void onStatusChanged(PeerConnection.IceConnectionState status, String connUserId);

        void onLocalStream(MediaStream localStream, boolean enableVideo);

        void onAddRemoteStream(MediaStream remoteStream, String peerId, boolean enableVideo);

        void onRemoveRemoteStream(String userId, boolean enableVideo);
    }

    /**
     * RtcWebSocket emits "connected", "message", "close" and "error" on rtcEmitter, from its own
     * thread. Each is handed to the main looper, and dropped there once destroy() has run.
     */
    public class RtcMessageHandler {
        /**
         * RtcWebSocket receives this handler in its constructor and emits on this emitter.
         */
        public Emitter rtcEmitter = new Emitter();

        private RtcMessageHandler() {
            listen("connected");
            listen("message");
            listen("close");
            listen("error");
        }

        private void listen(final String event) {
            rtcEmitter.on(event, new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    // The arguments are captured here and used later on the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // destroy() calls off(), which removes every listener, so this check
                            // is false for every event queued before destroy() that runs after it.
                            if (rtcEmitter.hasListeners(event)) {
                                onSocketEvent(event, args);
                            }
                        }
                    });
                }
            });
        }

        public void destroy() {
            rtcEmitter.off();
        }
    }

    /**
     * initializeAndroidGlobals has to run before the factory is created. The local stream is built
     * and reported before the socket is opened, so onLocalStream reaches the listener before any
     * onConnected. Each URI becomes an IceServer with no credentials.
     */
    public WebRtcClient(Activity activity, RtcListener listener, String host, String[] iceServerUris,
                        PeerConnectionParameters params, EGLContext eglContext) {
        mListener = listener;
        pcParams = params;
        PeerConnectionFactory.initializeAndroidGlobals(activity, true, params.videoCallEnabled,
                params.videoCodecHwAcceleration, eglContext);
        factory = new PeerConnectionFactory();
        for (String uri : iceServerUris) {
            iceServers.add(new PeerConnection.IceServer(uri));
        }

        // Every Peer adds this same stream, so switching its single track "LOCAL_MS_a0" on or off
        // affects what all peers receive.
        localMS = factory.createLocalMediaStream("LOCAL_MS");
        localMS.addTrack(factory.createAudioTrack("LOCAL_MS_a0", factory.createAudioSource(new MediaConstraints())));
        mListener.onLocalStream(localMS, params.videoCallEnabled);

        // Made before the socket because the socket takes the handler.
        messageHandler = new RtcMessageHandler();
        socket = new RtcWebSocket(host, messageHandler);
        socket.initWebSocket();
    }

    public void sendMessage(String eventName, JSONObject data) throws JSONException {
        socket.sendMessage(eventName, data);
    }

    /**
     * Only "message" and "close" act; "connected" and "error" are only logged. A close reports a
     * leave with the current callId.
     */
    private void onSocketEvent(String event, Object[] args) {
        Log.d(TAG, "socket event " + event);
        if (event.equals("message")) {
            onMessage((String) args[0]);
        } else if (event.equals("close")) {
            mListener.onLeaveRoom(callId);
        }
    }

    /**
     * Expects {"eventName":..., "data":{...}}; a missing eventName or data throws JSONException,
     * which is printed, and the message is dropped. socketId is "" when absent, and the peer is
     * looked up once for the branches that need it.
     */
    private void onMessage(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            String eventName = json.getString("eventName");
            JSONObject data = json.getJSONObject("data");
            String socketId = data.optString("socketId");
            Peer peer = peers.get(socketId);
            if (eventName.equals("_connected")) {
                callId = data.getString("you");
                mListener.onConnected(callId);
            } else if (eventName.equals("_peers")) {
                JSONArray connections = data.getJSONArray("connections");
                for (int i = 0; i < connections.length(); i++) {
                    Peer member = new Peer(connections.getString(i));
                    member.pc.createOffer(member, pcConstraints);
                }
                mListener.onJoinedRoom(data.getString("you"));
            } else if (eventName.equals("_new_peer")) {
                new Peer(socketId);
            } else if (eventName.equals("_offer") || eventName.equals("_answer")) {
                JSONObject sdp = data.getJSONObject("sdp");
                peer.pc.setRemoteDescription(peer, new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(sdp.getString("type")), sdp.getString("sdp")));
                if (eventName.equals("_offer")) {
                    peer.pc.createAnswer(peer, pcConstraints);
                }
            } else if (eventName.equals("_ice_candidate")) {
                peer.pc.addIceCandidate(new IceCandidate(data.getString("id"), data.getInt("label"),
                        data.getString("candidate")));
            } else if (eventName.equals("_remove_peer")) {
                removePeer(socketId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void removePeer(String id) {
        // remove returns the Peer, so its connection is closed before the listener hears that the
        // stream is gone.
        peers.remove(id).pc.close();
        mListener.onRemoveRemoteStream(id, pcParams.videoCallEnabled);
    }

    public void removePeers() {
        // Iterates over a copy of the key set because removePeer changes peers; iterating the live
        // key set would throw ConcurrentModificationException.
        for (String id : new ArrayList<String>(peers.keySet())) {
            removePeer(id);
        }
    }

    /**
     * An audio call has nothing of the client's own to pause or resume: RtcMedium switches the
     * tracks itself.
     */
    public void onPause() {
    }

    /**
     * Does nothing, as onPause does.
     */
    public void onResume() {
    }

    /**
     * The handler stops listening before the socket is closed, so the close that follows is not
     * reported as a leave a second time.
     */
    public void Destroy() {
        // Once this has run, the client cannot be reused: the socket is closed and the local
        // stream is disposed.
        removePeers();
        localMS.dispose();
        messageHandler.destroy();
        socket.close();
        mListener.onLeaveRoom(callId);
    }

    /**
     * Serves as both the SDP observer and the connection observer for one remote member.
     * Registering itself in peers means that just creating one, as _new_peer does, is enough to
     * track it.
     */
    private class Peer implements SdpObserver, PeerConnection.Observer {
        private PeerConnection pc;
        private String id;

        private Peer(String id) {
            this.id = id;
            // The local stream is added before any offer or answer is created, so the description
            // lists the local audio.
            pc = factory.createPeerConnection(iceServers, pcConstraints, this);
            pc.addStream(localMS);
            peers.put(id, this);
        }

        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("type", sdp.type.canonicalForm());
                        payload.put("sdp", sdp.description);
                        JSONObject data = new JSONObject();
                        data.put("socketId", id);
                        data.put("sdp", payload);
                        sendMessage("__" + sdp.type.canonicalForm(), data);
                        pc.setLocalDescription(Peer.this, sdp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String s) {
            // Failures are only logged: there is no listener call and no retry.
            Log.e(TAG, "onCreateFailure " + s);
        }

        @Override
        public void onSetFailure(String s) {
            Log.e(TAG, "onSetFailure " + s);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onStatusChanged(iceConnectionState, id);
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("socketId", id);
                        data.put("id", candidate.sdpMid);
                        data.put("label", candidate.sdpMLineIndex);
                        data.put("candidate", candidate.sdp);
                        sendMessage("__ice_candidate", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onAddStream(final MediaStream mediaStream) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onAddRemoteStream(mediaStream, id, pcParams.videoCallEnabled);
                }
            });
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
