/*
 * Each test starts a fresh signaling server on a free port, resets RtcSdk's static rtcMedium and
 * the recorded Unity messages, and then drives calls. Results are read from UnityPlayer.messages
 * through take and find, from ShadowLog, and from private fields read by reflection. Socket
 * traffic runs on real threads, so the helpers alternate sleeping with running the Robolectric
 * main looper until a condition holds or a bound runs out. Each take removes the message it
 * returns, so a later take of the same method waits for a new call.
 */
package com.torlarex.mutiaudiortc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.MediaStream;

import signaling.SignalingServer;

/**
 * Member A is driven through RtcSdk as Unity drives it; member B, when there is one, is a second
 * RtcMedium on its own Activity. Both talk to the signaling stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcSdkTest {
    private static final String ROOM = "{\"room\":\"r1\"}";
    private SignalingServer server;
    private String init;
    private Activity activity;
    private RtcMedium other;
    /**
     * Written by the test thread and read on the server's thread, hence volatile.
     */
    private volatile boolean quiet;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the server bind a free port, which is known only once getPort turns
        // positive.
        server = new SignalingServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                // Once quiet, the server stays up but leaves pings unanswered.
                if (!quiet || !message.equals("_heratbeat")) {
                    super.onMessage(conn, message);
                }
            }
        };
        server.start();
        while (server.getPort() <= 0) {
            Thread.sleep(10);
        }
        // The port is sent as a JSON string, with one STUN URI.
        init = "{\"host\":\"127.0.0.1\",\"port\":\"" + server.getPort() + "\",\"iceServers\":[\"stun:127.0.0.1:3478\"]}";
        // RtcSdk keeps its medium in a static field, which would otherwise carry over from the
        // previous test in the same JVM.
        field(RtcSdk.class, "rtcMedium").set(null, null);
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void initSdkReportsTheConnectionIdAndLocalAudio() throws Exception {
        RtcSdk.initSDK(activity, init);
        // The init argument is the connection id, which is not empty; OnLocalAudioReady carries an
        // empty string.
        assertFalse(take("OnRtcInitSdk").isEmpty());
        assertEquals("", take("OnLocalAudioReady"));
    }

    @Test
    public void createAndJoinConnectBothMembers() throws Exception {
        joinTwo();
    }

    @Test
    public void leaveRoomTearsDownOnceAndTheOtherDropsThePeer() throws Exception {
        final String[] ids = joinTwo();
        RtcSdk.leaveRoom("{}");
        assertEquals(ids[0], take("OnRtcLeaveRoom"));
        // A clears its own remote streams at once, while B drops A only after the server relays
        // the leave.
        assertTrue(remoteStreams(medium()).isEmpty());
        idleUntil(() -> !remoteStreams(other).containsKey(ids[0]));

        // A second leave and a createRoom after leaving report nothing, and the server holds only
        // B's connection.
        RtcSdk.leaveRoom("{}");
        RtcSdk.createRoom(ROOM);
        settle();
        assertNull(find("OnRtcLeaveRoom"));
        assertNull(find("OnRtcJoinRoom"));
        assertEquals(1, server.getConnections().size());
    }

    @Test
    public void heartbeatKeepsTheSocketAndReconnectsAfterTheServerClosesIt() throws Exception {
        RtcSdk.initSDK(activity, init);
        String first = take("OnRtcInitSdk");
        RtcSdk.createRoom(ROOM);
        take("OnRtcJoinRoom");
        // Six rounds of 5 s give 30 s of looper time with heartbeats answered; no reconnect means
        // no new OnRtcInitSdk.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            settle();
        }
        assertNull(find("OnRtcInitSdk"));

        for (WebSocket conn : server.getConnections()) {
            // A close from the server reports a leave with the first id, then within 15 s of
            // looper time a reconnect brings a different id.
            conn.close(CloseFrame.GOING_AWAY);
        }
        assertEquals(first, take("OnRtcLeaveRoom"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        String second = take("OnRtcInitSdk");
        assertNotEquals(first, second);

        // An unanswered ping reconnects while the old socket is still open.
        quiet = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        take("OnRtcLeaveRoom");
        String third = take("OnRtcInitSdk");
        assertNotEquals(second, third);
        RtcSdk.leaveRoom("{}");
        assertEquals(third, take("OnRtcLeaveRoom"));
    }

    @Test
    public void createRoomBeforeConnectingOrWithoutRoomChangesNothing() throws Exception {
        RtcSdk.initSDK(activity, init);
        // This call comes before the connection id is known; with the "{}" call after it, no join
        // is found, so both changed nothing.
        RtcSdk.createRoom(ROOM);
        String id = take("OnRtcInitSdk");
        RtcSdk.createRoom("{}");
        settle();
        assertNull(find("OnRtcJoinRoom"));
        RtcSdk.createRoom(ROOM);
        assertEquals(id, take("OnRtcJoinRoom"));
    }

    @Test
    public void muteSwitchesEveryTrackAndIgnoresJsonWithoutMute() throws Exception {
        joinTwo();
        // mute 0 switches off the local track and every remote track, mute 1 switches them back
        // on, and JSON without "mute" leaves them as they were.
        RtcSdk.mute("{\"mute\":0}");
        assertTracks(false, false);
        RtcSdk.mute("{\"mute\":1}");
        assertTracks(true, true);
        RtcSdk.mute("{}");
        assertTracks(true, true);
    }

    @Test
    public void enableLocalAndRemoteMediaSwitchOnlyTheirTracks() throws Exception {
        joinTwo();
        RtcSdk.enableLocalMS("{\"mute\":0}");
        assertTracks(false, true);
        RtcSdk.enableRemoteMS("{\"mute\":0}");
        assertTracks(false, false);
        RtcSdk.enableLocalMS("{\"mute\":1}");
        assertTracks(true, false);
    }

    @Test
    public void enableSpeakerSwitchesBetweenSpeakerAndEarpiece() throws Exception {
        joinTwo();
        AudioManager am = audio(activity);
        // Volume 1 lets the next checks show that enableSpeaker(0) raised the voice-call volume to
        // its maximum.
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        RtcSdk.enableSpeaker("{\"mute\":0}");
        idle();
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        RtcSdk.enableSpeaker("{\"mute\":1}");
        idle();
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void headsetPlugSwitchesTheSpeakerOnlyInARoom() throws Exception {
        // Plugged in before the join: the call stays on the earpiece.
        activity.sendStickyBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        joinTwo(false);
        AudioManager am = audio(activity);
        plug(0);
        assertTrue(am.isSpeakerphoneOn());
        plug(1);
        assertFalse(am.isSpeakerphoneOn());
        plug(0);
        assertTrue(am.isSpeakerphoneOn());
        // Stopping the server closes both sockets, giving leaves for A and B; after that a plug no
        // longer switches the speaker.
        server.stop();
        take("OnRtcLeaveRoom");
        take("OnRtcLeaveRoom");
        plug(1);
        assertTrue(am.isSpeakerphoneOn());
    }

    @Test
    public void voiceCallVolumeZeroSwitchesEveryTrackOff() throws Exception {
        joinTwo();
        // The broadcast makes RtcMedium read the voice-call volume: 0 switches every track off and
        // 3 switches them all back on.
        audio(activity).setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        assertTracks(false, false);
        audio(activity).setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        assertTracks(true, true);
    }

    private void plug(int state) {
        activity.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", state));
        idle();
    }

    /** Runs what is posted, then checks A's local track and every remote track A keeps. */
    static void assertTracks(boolean local, boolean remote) throws Exception {
        idle();
        MediaStream localStream = (MediaStream) field(RtcMedium.class, "_localStream").get(medium());
        assertEquals(local, localStream.audioTracks.getFirst().enabled());
        for (MediaStream stream : remoteStreams(medium()).values()) {
            assertEquals(remote, stream.audioTracks.getFirst().enabled());
        }
    }

    /**
     * A creates room r1 through RtcSdk and B joins it: both join, keep each other's remote stream,
     * log onConnectRemote with the other's id and turn the speakerphone on unless a headset is in.
     * Returns A's and B's ids.
     */
    private String[] joinTwo() throws Exception {
        return joinTwo(true);
    }

    /**
     * A's id is taken before B is created, so the next OnRtcInitSdk is surely B's. B is a plain
     * RtcMedium because RtcSdk holds only one.
     */
    private String[] joinTwo(boolean speaker) throws Exception {
        RtcSdk.initSDK(activity, init);
        final String a = take("OnRtcInitSdk");
        final Activity otherActivity = Robolectric.buildActivity(Activity.class).setup().get();
        other = new RtcMedium(otherActivity);
        other.initSDK(init);
        final String b = take("OnRtcInitSdk");
        RtcSdk.createRoom(ROOM);
        assertEquals(a, take("OnRtcJoinRoom"));
        other.joinRoom(ROOM);
        assertEquals(b, take("OnRtcJoinRoom"));
        // Waits until each side keeps the other's stream and both onConnectRemote lines are
        // logged.
        idleUntil(() -> remoteStreams(medium()).containsKey(b) && remoteStreams(other).containsKey(a)
                && logged("onConnectRemote msg : " + a) && logged("onConnectRemote msg : " + b));
        assertEquals(speaker, audio(activity).isSpeakerphoneOn());
        assertEquals(speaker, audio(otherActivity).isSpeakerphoneOn());
        return new String[]{a, b};
    }

    static AudioManager audio(Activity activity) {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    static RtcMedium medium() throws Exception {
        return (RtcMedium) field(RtcSdk.class, "rtcMedium").get(null);
    }

    @SuppressWarnings("unchecked")
    static Map<String, MediaStream> remoteStreams(RtcMedium medium) throws Exception {
        return (Map<String, MediaStream>) field(RtcMedium.class, "_remoteStreams").get(medium);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RtcSdk.class.getCanonicalName())) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    /** The argument of the first call to Unity's method that is not taken yet, or null. */
    static String find(String method) {
        // Calls are kept as "PlatformSDK.method(arg)"; for example
        // "PlatformSDK.OnRtcJoinRoom(abc)" gives "abc" once the prefix and the closing bracket are
        // cut off.
        String prefix = "PlatformSDK." + method + "(";
        // A synchronized list needs its lock held while iterating, since socket threads add to it.
        synchronized (UnityPlayer.messages) {
            for (String call : UnityPlayer.messages) {
                if (call.startsWith(prefix)) {
                    return call.substring(prefix.length(), call.length() - 1);
                }
            }
        }
        return null;
    }

    /** Waits for a call to Unity's method, removes it and returns its argument. */
    static String take(final String method) throws Exception {
        idleUntil(() -> find(method) != null);
        String arg = find(method);
        // remove(Object) drops the first equal entry, which is the one find returned.
        UnityPlayer.messages.remove("PlatformSDK." + method + "(" + arg + ")");
        return arg;
    }

    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of about 10 ms, roughly 5 s; the assert then fails if the condition
        // still does not hold.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    static void idle() {
        // Runs the tasks due now without moving the clock; tests that need timers to fire use
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets socket messages in flight arrive and run. */
    static void settle() throws Exception {
        // About 300 ms of sleeping and looper runs.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
