package org.webrtc;

/** Stand-in for the WebRTC engine's audio track: it plays and records no sound. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
