package com.torlarex.mutiaudiortc;

/**
 * Call settings handed from RtcMedium to WebRtcClient. The audio call reads only whether video is
 * on and whether the codec may use hardware; the other settings apply to video, which is off.
 */
public class PeerConnectionParameters {
    public final boolean videoCallEnabled;
    public final boolean videoCodecHwAcceleration;

    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth, int videoHeight,
                                    int videoFps, int videoStartBitrate, String videoCodec,
                                    boolean videoCodecHwAcceleration, int audioStartBitrate, String audioCodec,
                                    boolean cpuOveruseDetection) {
        this.videoCallEnabled = videoCallEnabled;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
    }
}
