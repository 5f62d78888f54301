package org.webrtc;

/** Stand-in for the WebRTC engine's video renderer, only for RtcMedium's video branch to compile. */
public class VideoRenderer {
    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }
}
