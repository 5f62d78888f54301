package org.webrtc;

/** Stand-in for the WebRTC engine's data channel, named only by PeerConnection.Observer. */
public class DataChannel {
}
