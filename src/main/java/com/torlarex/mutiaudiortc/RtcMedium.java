/*
 * Bridges a WebRTC call client to the Unity-facing static callbacks in RtcSdk, and manages Android
 * audio routing around a call. initSDK parses the server and ICE settings and builds a
 * WebRtcClient through init, waiting for a GL surface first when video is on. createRoom and
 * joinRoom send a join message only after onConnected has set isConnected. The RtcListener
 * callbacks keep the connection flags, the local stream and a per-peer map of remote streams
 * current, and the mute helpers walk these streams to enable or disable tracks. Two broadcast
 * receivers react to volume and headset changes by toggling tracks and switching between speaker
 * and earpiece.
 */
package com.torlarex.mutiaudiortc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoTrack;

public class RtcMedium implements WebRtcClient.RtcListener {
    private final static String TAG = RtcMedium.class.getCanonicalName();

    private final static int VIDEO_CALL_SENT = 666;
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    // Local preview screen position after call is connected.
    private static final int LOCAL_X_CONNECTED = 72;
    private static final int LOCAL_Y_CONNECTED = 72;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    // Remote video screen position
    private static int REMOTE_X = 0;
    private static int REMOTE_Y = 0;

    private static final int REMOTE_WIDTH = 25;
    private static final int REMOTE_HEIGHT = 25;

    /**
     * Scaling mode passed to every renderer create and update call in this class.
     */
    private VideoRendererGui.ScalingType scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;
    private GLSurfaceView vsv;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;

    private WebRtcClient rtcClient;
    private String mSocketAddress;
    /**
     * Set by onConnected and cleared by onLeaveRoom and Destroy; createRoom and joinRoom do
     * nothing while it is false.
     */
    private boolean isConnected = false;
    private String roomName = "test_room";
    private boolean isJoinedRoom = false;
    /**
     * Set when the client reports a leave while in a room, so a later leaveRoom still reaches
     * Destroy even though isJoinedRoom has already been cleared.
     */
    private boolean leaveAbnormally = false;
    private String[] iceServers;
    private MediaStream _localStream;
    /**
     * Remote streams keyed by peer id; the first stream seen for a peer is kept and later ones for
     * the same id are ignored.
     */
    private HashMap<String, MediaStream> _remoteStreams = new HashMap<String, MediaStream>();

    private Activity _activity;

    private boolean _enableVideo = false;

    private AudioManager audioManager;

    /**
     * The volume receiver is registered here, before any SDK setup, so volume changes toggle
     * tracks from construction on.
     */
    public RtcMedium(Activity context) {
        _activity = context;
        registerRTCMuteReceiver();
    }

    @Override
    public void onConnected(String callId) {
        Log.d("RTCTest", "onConnected: callId = " + callId);
        isConnected = true;
        // The call id from the client is forwarded to Unity as the init result.
        RtcSdk.onInitSDK(callId);
    }

    @Override
    public void onJoinedRoom(String userId) {
        isJoinedRoom = true;
        RtcSdk.onJoinRoom(userId);
    }

    @Override
    public void onLeaveRoom(String callId) {
        // Only a leave that arrives while joined tears down the peers and clears the flags; the
        // Unity notification below is sent either way.
        if (isJoinedRoom) {
            leaveAbnormally = true;
            rtcClient.removePeers();
            isJoinedRoom = false;
            isConnected = false;
        }
        RtcSdk.onLeaveRoom(callId);
    }

    @Override
    public void onStatusChanged(PeerConnection.IceConnectionState status, String connUserId) {
        if (status == PeerConnection.IceConnectionState.CONNECTED) {
            RtcSdk.onConnectRemote(connUserId);
            // headsetState 0 means no wired headset, so audio moves to the speaker once ICE
            // connects; with a headset plugged in (1) the current routing is kept.
            if (headsetState == 0)
                setSpeakerOn(true);
        } else if (status == PeerConnection.IceConnectionState.CLOSED) {

        }
    }

    @Override
    public void onLocalStream(MediaStream localStream, boolean enableVideo) {
        _localStream = localStream;
        // With video, the first local video track is drawn into the full-screen connecting layout;
        // audio-only calls instead tell Unity the local audio is ready, with an empty message.
        if (enableVideo) {
            localStream.videoTracks.get(0).addRenderer(new VideoRenderer(localRender));
            VideoRendererGui.update(localRender, LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
        } else {
            RtcSdk.onLocalAudioReady("");
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream remoteStream,String peerId, boolean enableVideo) {
        if (!_remoteStreams.containsKey(peerId))
            _remoteStreams.put(peerId, remoteStream);

        if (enableVideo) {
            remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
            VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
            VideoRendererGui.update(localRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, scalingType, true);
            // Each added video stream moves REMOTE_X 50 units right, so the first remote is placed
            // at x 0 and the second at 50; the renderer itself was created at the value current
            // when initSDK ran.
            REMOTE_X += 50;
        }
    }

    @Override
    public void onRemoveRemoteStream(String userId, boolean enableVideo) {
        // Dropping the peer's stream keeps the mute helpers from touching it; with video, the
        // local preview returns to the full-screen connecting layout.
        _remoteStreams.remove(userId);
        if (enableVideo) {
            VideoRendererGui.update(localRender, LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
        }
    }

    /**
     * Expects JSON with string fields host and port and a string array iceServers. A parse failure
     * is only printed, and setup continues with whatever address and server list were set before
     * (null on the first call).
     */
    public void initSDK(String msg) {
        Log.d(TAG, "initAudio msg = " + msg);

        try {
            JSONObject jInfo = new JSONObject(msg);
            String host = jInfo.getString("host");
            String port = jInfo.getString("port");
            JSONArray jIceServers = jInfo.getJSONArray("iceServers");

            // The address is built from http, the host, a colon, the port and a trailing slash.
            mSocketAddress = "http://" + host;
            mSocketAddress += (":" + port + "/");
            iceServers = new String[jIceServers.length()];
            for (int i = 0; i < jIceServers.length(); i++) {
                iceServers[i] = jIceServers.getString(i);
            }

            Log.d("RTCTest", "onCreate: mSocketAddress = " + mSocketAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Audio-only setup builds the client at once; with video, init waits until
        // VideoRendererGui has the GL surface, because the client takes its EGL context.
        if (!_enableVideo) {
            init();
        } else {
            vsv = new GLSurfaceView(_activity);
            _activity.addContentView(vsv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            vsv.setVisibility(View.VISIBLE);
            vsv.requestFocus();
            vsv.setPreserveEGLContextOnPause(true);
            vsv.setKeepScreenOn(true);
            VideoRendererGui.setView(vsv, new Runnable() {
                @Override
                public void run() {
                    init();
                }
            });

            // Both renderers are created right after setView; the local one starts full screen (0,
            // 0, 100, 100) and the remote one at the current REMOTE_X.
            remoteRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
            localRender = VideoRendererGui.create(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
        }
    }

    public void createRoom(String msg) {
        Log.d(TAG, "CreateRoom");
        // The headset receiver is registered before the connection checks, so it is in place even
        // when this call returns early.
        registerHeadsetReceiver();
        // Ignored until onConnected has run, and ignored again while already in a room.
        if (!isConnected) {
            return;
        }

        if (isJoinedRoom) {
            return;
        }

        try {
            JSONObject data = new JSONObject(msg);
            roomName = data.getString("room");
            // The whole parsed message, not just the room name, is sent as the join payload;
            // onJoinedRoom later marks the room as joined.
            rtcClient.sendMessage("__join", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as createRoom; both send the same join message.
     */
    public void joinRoom(String msg) {
        Log.d(TAG, "JoinRoom");
        registerHeadsetReceiver();
        if (!isConnected) {
            return;
        }

        if (isJoinedRoom) {
            return;
        }

        try {
            JSONObject data = new JSONObject(msg);
            roomName = data.getString("room");
            rtcClient.sendMessage("__join", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void leaveRoom(String msg) {
        Log.d(TAG, "LeaveRoom");
        // Runs Destroy only when joined or after a client-reported leave; otherwise the call does
        // nothing.
        if (!isJoinedRoom && !leaveAbnormally) {
            return;
        }
        Destroy();
    }

    public void sendMsg(String msg) {

    }

    /**
     * The JSON field mute is read as an int; any nonzero value enables the local tracks and 0
     * disables them.
     */
    public void enableLocalMS(String msg) {
        Log.d(TAG, "enableLocalMS");
        try {
            JSONObject json = new JSONObject(msg);
            int mute = json.getInt("mute");
            activeLocalStream(mute != 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as enableLocalMS, applied to every stored remote stream.
     */
    public void enableRemoteMS(String msg) {
        Log.d(TAG, "enableRemoteAudio");
        try {
            JSONObject json = new JSONObject(msg);
            int mute = json.getInt("mute");
            activeRemoteStream(mute != 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void mute(String msg) {
        Log.d(TAG, "Mute");
        try {
            JSONObject json = new JSONObject(msg);
            int mute = json.getInt("mute");

            // A value of 1 resumes the surface, client and all tracks; any other value pauses
            // them.
            if (mute == 1) {
                Resume();
            } else {
                Pause();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void enableSpeaker(String msg) {
        Log.d(TAG, "enableSpeaker");
        try {
            JSONObject json = new JSONObject(msg);
            int mute = json.getInt("mute");
            // Nonzero routes audio to the speaker, 0 to the earpiece.
            setSpeakerOn(mute != 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void destroyRoom(String msg) {
        Log.d(TAG, "DestroyRoom");
    }

    private void init() {
        // The capture size is fixed at 100 by 100 here rather than read from the display.
        Point displaySize = new Point(100, 100);
        PeerConnectionParameters params = new PeerConnectionParameters(
                _enableVideo, false, displaySize.x, displaySize.y, 30, 1, VIDEO_CODEC_VP9, true, 1, AUDIO_CODEC_OPUS, true);

        // The client is built once; Destroy clears it so a later initSDK builds a fresh one.
        if (rtcClient == null) {
            EGLContext eglContext = null;
            if (_enableVideo) {
                eglContext = VideoRendererGui.getEGLContext();
            }
            rtcClient = new WebRtcClient(_activity, this, mSocketAddress, iceServers, params, eglContext);
        }
    }

    public void Pause() {
        // The surface view only exists when video is enabled
        if (vsv != null) {
            vsv.onPause();
        }
        if (rtcClient != null) {
            rtcClient.onPause();
        }
        // Pausing also disables every local and remote track, and Resume re-enables them.
        activeAllStream(false);
    }

    public void Resume() {
        if (vsv != null) {
            vsv.onResume();
        }
        if (rtcClient != null) {
            rtcClient.onResume();
        }
        activeAllStream(true);
    }

    public void Destroy() {
        // Flags are cleared first, so createRoom or joinRoom must wait for a new onConnected.
        isJoinedRoom = false;
        isConnected = false;
        leaveAbnormally = false;
        if (rtcClient != null) {
            rtcClient.Destroy();
            rtcClient = null;
        }

        if (localRender != null) {
            VideoRendererGui.remove(localRender);
            localRender = null;
        }
        if (remoteRender != null) {
            VideoRendererGui.remove(remoteRender);
            remoteRender = null;
        }

        // The GLSurfaceView stays attached to the activity; only the headset receiver is
        // unregistered here.
        unregisterHeadsetReceiver();
    }

    //--------------------------RTC MUTE--------------------------//
    private void activeLocalStream(boolean on) {
        activeStream(_localStream, on);
    }

    private void activeRemoteStream(boolean on) {
        // Null entries are skipped, and streams are visited in HashMap order.
        Collection<MediaStream> streams = _remoteStreams.values();
        for (MediaStream ms : streams) {
            if (ms != null)
                activeStream(ms, on);
        }
    }

    private void activeAllStream(boolean on) {
        activeLocalStream(on);
        activeRemoteStream(on);
    }

    /**
     * Video tracks are handled before audio tracks; a null stream, such as the local one before
     * onLocalStream, is ignored.
     */
    private void activeStream(MediaStream stream, boolean on) {
        if (stream != null) {
            VideoTrack vt;
            AudioTrack at;
            for (int j = 0; j < stream.videoTracks.size(); j++) {
                vt = stream.videoTracks.get(j);
                if (on == vt.enabled())
                    return;
                vt.setEnabled(on);
            }
            for (int j = 0; j < stream.audioTracks.size(); j++) {
                at = stream.audioTracks.get(j);
                if (on == at.enabled())
                    return;
                at.setEnabled(on);
            }
        }
    }

    private void setSpeakerphoneOn(boolean on) {
        try {
            AudioManager am = (AudioManager) _activity.getSystemService(Context.AUDIO_SERVICE);
            if (am.isSpeakerphoneOn() == on)
                return;
            _activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            Class audioSystemClass = Class.forName("android.media.AudioSystem");
            Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
            if (on) {
                am.setMicrophoneMute(false);
                am.setSpeakerphoneOn(true);
                am.setMode(AudioManager.MODE_NORMAL);
            } else {
                am.setSpeakerphoneOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
                setForceUse.invoke(null, 0, 0);
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The AudioManager is fetched lazily and shared with the volume receiver.
     */
    private void setSpeakerOn(boolean on) {
        if (audioManager == null) {
            audioManager = (AudioManager) _activity.getSystemService(Context.AUDIO_SERVICE);
        }

        // Nothing changes when the speakerphone already matches, so repeated headset or ICE events
        // don't reset the mode or volume.
        if (audioManager.isSpeakerphoneOn() == on) {
            return;
        }

        if (on) {
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // Writes the music stream's current volume back unchanged, with no flags, so no volume
            // UI is shown.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
        } else {
            audioManager.setSpeakerphoneOn(false);
            // Speaker off uses communication mode from Lollipop on and in-call mode before it;
            // both raise the voice-call stream to its maximum.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        }
    }

    private class MyVolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (audioManager == null) {
                audioManager = (AudioManager) _activity.getSystemService(Context.AUDIO_SERVICE);
            }

            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                // A voice-call volume of 0 disables every local and remote track; any other level
                // enables them all.
                int vol = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                if (vol == 0)
                    activeAllStream(false);
                else
                    activeAllStream(true);
            }
        }
    }

    private MyVolumeReceiver mVolumeReceiver = null;

    /**
     * Called once from the constructor; the receiver is kept in mVolumeReceiver.
     */
    private void registerRTCMuteReceiver() {
        mVolumeReceiver = new MyVolumeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        _activity.registerReceiver(mVolumeReceiver, filter);
    }
    //-----------------------------------------------//

    //--------------------EARPHONE HEADSET-------------------//
    private int headsetState = 0;
    private HeadsetPlugReceiver headsetRecev;

    /**
     * Registers at most once; createRoom and joinRoom both call this, and Destroy undoes it
     * through unregisterHeadsetReceiver.
     */
    private void registerHeadsetReceiver() {
        if (headsetRecev == null) {
            headsetRecev = new HeadsetPlugReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            _activity.registerReceiver(headsetRecev, filter);
        }
    }

    private void unregisterHeadsetReceiver() {
        if (headsetRecev != null) {
            _activity.unregisterReceiver(headsetRecev);
            headsetRecev = null;
        }
    }

    public class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Outside a room a plug event only records headsetState (the sticky broadcast that
            // createRoom's registration brings included), so ICE CONNECTED leaves a headset that
            // is already in on the earpiece.
            if (!isJoinedRoom) {
                headsetState = intent.getIntExtra("state", -1);
                return;
            }

            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
                headsetState = intent.getIntExtra("state", -1);

                // Unplugging moves audio to the speaker and plugging in moves it to the earpiece;
                // -1 leaves routing alone.
                if (headsetState == 0)//拔出
                    setSpeakerOn(true);
                else if (headsetState == 1)
                    setSpeakerOn(false);
            }
        }
    }
    //--------------------------------------------------//
}
