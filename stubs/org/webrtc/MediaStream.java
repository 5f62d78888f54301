package org.webrtc;

import java.util.LinkedList;

/** Stand-in for the WebRTC engine's media stream: a label and its tracks. */
public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    /**
     * The real WebRTC dispose also frees the native stream and its tracks.
     */
    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
    }

    public String label() {
        return label;
    }
}
