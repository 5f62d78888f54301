package org.webrtc;

/** Stand-in for the WebRTC engine's microphone source: it records nothing. */
public class AudioSource {
}
