/*
 * Static entry points that a Unity scene calls to drive one shared RtcMedium, plus the callbacks
 * RtcMedium uses to report back to Unity. Each command is posted to the main looper, so commands
 * run on the UI thread in the order they were posted, after initSDK's own posted task. Commands
 * that run before initSDK has created the RtcMedium are dropped. The report methods send their
 * message to the Unity object PlatformSDK through UnitySendMessage, on whatever thread RtcMedium
 * calls them from.
 */
package com.torlarex.mutiaudiortc;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class RtcSdk {
    private static final String TAG = RtcSdk.class.getCanonicalName();
    /**
     * Created by the first initSDK and reused for all later calls, including later initSDK calls.
     */
    private static RtcMedium rtcMedium;

    public RtcSdk() {
    }

    public static void initSDK(final Activity context, final String msg) {
        Log.e(TAG, "initSDK msg = " + msg);
        // A new main-looper Handler is made per call; posting keeps the Activity and view work in
        // RtcMedium on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first call builds the RtcMedium; later calls rerun its initSDK with the
                // new settings on the same instance.
                if (rtcMedium == null) {
                    rtcMedium = new RtcMedium(context);
                }

                rtcMedium.initSDK(msg);
            }
        });
    }

    /*-------------------------------------------------*/
    public static void createRoom(final String msg) {
        Log.d(TAG, "CreateRoom");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A command that runs before initSDK has created the instance is discarded.
                if (rtcMedium == null) {
                    return;
                }
                rtcMedium.createRoom(msg);
            }
        });
    }

    public static void joinRoom(final String msg) {
        Log.d(TAG, "JoinRoom");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium == null) {
                    return;
                }
                rtcMedium.joinRoom(msg);
            }
        });
    }

    public static void leaveRoom(final String msg) {
        Log.d(TAG, "LeaveRoom");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium == null) {
                    return;
                }
                rtcMedium.leaveRoom(msg);
            }
        });
    }

    public static void sendMsg(final String msg) {
        Log.d(TAG, "SendMsg");
    }

    public static void mute(final String msg) {
        Log.d(TAG, "Mute");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium == null) {
                    return;
                }
                rtcMedium.mute(msg);
            }
        });
    }

    public static void enableSpeaker(final String msg) {
        Log.d(TAG, "enableSpeaker");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium == null) {
                    return;
                }
                rtcMedium.enableSpeaker(msg);
            }
        });
    }


    public static void enableLocalMS(final String msg) {
        Log.d(TAG, "enableLocalMS");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium == null) {
                    return;
                }
                rtcMedium.enableLocalMS(msg);
            }
        });
    }

    public static void enableRemoteMS(final String msg) {
        Log.d(TAG, "enableRemoteMS");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium == null) {
                    return;
                }
                rtcMedium.enableRemoteMS(msg);
            }
        });
    }


    public static void destroyRoom(final String msg) {
        Log.d(TAG, "DestroyRoom");
    }

    /*-------------------------------------------------*/
    public static void onInitSDK(String msg) {
        //向Unity层通知APP初始化成功
        Log.d(TAG, "onInitSDK msg : " + msg);
        // The msg is the call id from RtcMedium.onConnected.
        UnityPlayer.UnitySendMessage("PlatformSDK", "OnRtcInitSdk", msg);
    }

    public static void onLocalAudioReady(String msg) {
        Log.d(TAG, "onLocalAudioReady msg : " + msg);
        // Sent with an empty message for audio-only calls once the local stream exists.
        UnityPlayer.UnitySendMessage("PlatformSDK", "OnLocalAudioReady", msg);
    }

    public static void onJoinRoom(String msg) {
        //向Unity层通知APP成功加入房间
        Log.d(TAG, "onJoinRoom msg : " + msg);
        // The msg is the user id passed to onJoinedRoom.
        UnityPlayer.UnitySendMessage("PlatformSDK", "OnRtcJoinRoom", msg);
    }

    public static void onConnectRemote(String msg) {
        // Only logged; Unity is not told about remote connections.
        Log.d(TAG, "onConnectRemote msg : " + msg);
    }

    public static void onLeaveRoom(String msg) {
        //向Unity层通知APP成功离开房间
        Log.d(TAG, "onLeaveRoom msg : " + msg);
        // Sent for every leave the client reports, whether or not the room was joined.
        UnityPlayer.UnitySendMessage("PlatformSDK", "OnRtcLeaveRoom", msg);
    }

}
