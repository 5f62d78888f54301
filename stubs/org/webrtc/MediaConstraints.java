package org.webrtc;

/** Stand-in for the WebRTC engine's constraints, which the stand-in engine does not read. */
public class MediaConstraints {
}
