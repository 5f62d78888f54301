package org.webrtc;

/** Stand-in for the WebRTC engine's video track, only for RtcMedium's video branch to compile. */
public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
    }
}
