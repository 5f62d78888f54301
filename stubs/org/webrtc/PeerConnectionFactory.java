/*
 * Returns new plain objects without the engine's native setup; unlike WebRTC, initialization
 * always reports success, and the ICE servers, constraints and audio source are ignored.
 */
package org.webrtc;

import java.util.List;

/** Stand-in for the WebRTC engine's factory: it loads no native library and opens no device. */
public class PeerConnectionFactory {
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
                                                   boolean initializeVideo, boolean videoHwAcceleration,
                                                   Object renderEGLContext) {
        return true;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }
}
