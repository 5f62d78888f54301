package org.webrtc;

import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for the WebRTC engine's GL video renderer, only for RtcMedium's video branch to
 * compile: video is off and nothing turns it on, so it draws nothing.
 */
public class VideoRendererGui {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public static void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        eglContextReadyCallback.run();
    }

    public static EGLContext getEGLContext() {
        return null;
    }

    public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                 ScalingType scalingType, boolean mirror) {
        return new VideoRenderer.Callbacks() {
        };
    }

    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                              ScalingType scalingType, boolean mirror) {
    }

    public static void remove(VideoRenderer.Callbacks renderer) {
    }
}
