/*
 * Wraps a java_websocket client for the RTC signalling link and keeps it alive with a heartbeat.
 * The client's open, message, close and error callbacks are forwarded as events on the handler's
 * rtcEmitter. initWebSocket builds and connects a fresh client, then attaches a HeartCheck. That
 * HeartCheck's "reconnect" event calls reconnect(), which tears down the heartbeat and the client
 * and then calls initWebSocket again. The fields client and heartCheck are read on the socket
 * thread and replaced on the main thread.
 */
package com.torlarex.mutiaudiortc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class RtcWebSocket {
    private static final String TAG = RtcWebSocket.class.getCanonicalName();

    private WebSocketClient client;
    private URI uri;
    public WebRtcClient.RtcMessageHandler rtcMessageHandler;

    /**
     * If host is not a valid URI, the exception is only printed and uri stays null for
     * initWebSocket.
     */
    public RtcWebSocket(String host,WebRtcClient.RtcMessageHandler messageHandler){
        rtcMessageHandler = messageHandler;
        try {
            uri = new URI(host);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private Boolean opened = false;
    /**
     * Each call replaces client and heartCheck without closing the old ones, so callers go through
     * reconnect(), which releases them first. If connect() throws, no new heartbeat is attached.
     */
    public void initWebSocket(){
        working = true;
        client = createSocket(uri);
        try {
            client.connect();
            // The heartbeat holds this client only weakly, and its reconnect event is routed
            // through the reconnection listener.
            heartCheck = new HeartCheck(client);
            heartCheck.on("reconnect",reconnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Boolean working = false;
    private WebSocketClient createSocket(URI uri){
        WebSocketClient ws = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Log.d(TAG,"onOpen");
                if(rtcMessageHandler != null)
                    rtcMessageHandler.rtcEmitter.emit("connected",handshake.getHttpStatus());
                opened = true;
            }

            @Override
            public void onMessage(String msg) {
                Log.d(TAG,"onMessage msg = "+msg);
                // Read once: close() and reconnect() clear heartCheck on the main thread.
                HeartCheck check = heartCheck;
                // Heartbeat ping from the server: answer it and restart the heartbeat timer
                if(msg.equals("_heratbeat")){
                    RtcWebSocket.this.sendMessage("__heratbeat");
                    if(check != null)
                        check.reset();
                    return;
                }
                // Heartbeat answer from the server
                if(msg.equals("__heratbeat")){
                    if(check != null)
                        check.reset();
                    return;
                }
                if(rtcMessageHandler != null)
                    rtcMessageHandler.rtcEmitter.emit("message",msg);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.d(TAG,"onClose code = "+code+" reason = "+reason);
                if(rtcMessageHandler != null)
                    rtcMessageHandler.rtcEmitter.emit("close",code,reason,remote);
                // Only code 1000 (normal closure) of the current socket releases the handler; a
                // socket that reconnect() replaced leaves it to the new one, and other codes keep
                // state so the heartbeat can reconnect.
                if(code == CloseFrame.NORMAL && client == this){
                    opened = false;
                    RtcWebSocket.this.destroy();
                }
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG,"onError msg = "+ex);
                if(rtcMessageHandler != null)
                    rtcMessageHandler.rtcEmitter.emit("error",ex);
            }
        };
        return ws;
    }

    /**
     * Send failures are printed and swallowed, including the NullPointerException after destroy()
     * has cleared client. The JSON overload below lets them propagate instead.
     */
    public void sendMessage(String message){
        try {
            client.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the payload in an envelope: for example, sendMessage("offer", {"sdp":"x"}) sends
     * {"eventName":"offer","data":{"sdp":"x"}}.
     */
    public void sendMessage(String eventName,JSONObject data) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("eventName",eventName);
        jsonObject.put("data",data);
        client.send(jsonObject.toString());
    }

    /**
     * The heartbeat is stopped before the client closes, so a pending timeout cannot start a
     * reconnect after the caller asked to close.
     */
    public void close(){
        try {
            if(heartCheck != null){
                heartCheck.destroy();
                heartCheck = null;
            }
            opened = false;
            working = false;
            client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private HeartCheck heartCheck;
    /**
     * Bridges HeartCheck's "reconnect" event to the outer reconnect(). That call runs on the main
     * thread, because the timeout runnable emits it there.
     */
    private Emitter.Listener reconnection = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            reconnect();
        }
    };

    /**
     * Timing, traced from a reset at 0 s: a ping goes out at 5 s and the timeout is scheduled for
     * 15 s. If a heartbeat reply arrives at 7 s, reset() cancels that timeout and schedules the
     * next ping for 12 s. If no reply arrives, "reconnect" is emitted at 15 s.
     */
    private class HeartCheck extends Emitter {
        private final int HEART_BEAT_RATE = 5*1000;
        private final int TIMEOUT_RATE = 10 * 1000;
        private Handler heartHandler;
        WeakReference<WebSocketClient> wsClient;
        public HeartCheck(WebSocketClient ws){
            // Bound to the main looper, so the ping and timeout runnables always run on the main
            // thread, even when reset() is called from the socket thread.
            heartHandler = new Handler(Looper.getMainLooper());
            wsClient = new WeakReference<>(ws);
            start();
        }

        private Runnable heartRunnable = new Runnable() {
            @Override
            public void run() {
                sendHeart("_heratbeat");
                // The timeout is scheduled even when sendHeart returned false because the socket
                // was not open. A socket that never opens therefore still leads to a reconnect 10
                // s later.
                heartHandler.postDelayed(timeoutRunnable,TIMEOUT_RATE);
            }
        };

        private Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        };

        private void start(){
            if(heartHandler != null){
                heartHandler.postDelayed(heartRunnable,HEART_BEAT_RATE);
            }
        }

        public void reset(){
            // A heartbeat can arrive on the socket thread after destroy() has run.
            Handler handler = heartHandler;
            if(handler == null)
                return;
            handler.removeCallbacks(heartRunnable);
            handler.removeCallbacks(timeoutRunnable);
            start();
        }

        public void destroy(){
            // off() removes the reconnect listener, so this instance emits to no one once it is
            // destroyed.
            off();
            if(heartHandler != null){
                heartHandler.removeCallbacks(heartRunnable);
                heartHandler.removeCallbacks(timeoutRunnable);
                heartHandler = null;
            }
            // Closes the watched client only if it is still open; reconnect() then calls close on
            // it again.
            releaseLastSocket(wsClient);
        }

        private void reconnect(){
            emit("reconnect");
        }

        private boolean sendHeart(String msg){
            Boolean ret = false;
            // The weak reference may already be cleared, in which case no ping is sent and false
            // is returned.
            if(wsClient != null && wsClient.get()!= null){
                WebSocketClient ws = wsClient.get();
                try {
                    if(ws != null && ws.getReadyState() == WebSocket.READYSTATE.OPEN){
                        ws.send(msg);
                        ret = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                return false;
            }
            return ret;
        }

        private void releaseLastSocket(WeakReference<WebSocketClient> ws){
            try{
                if(ws != null) {
                    WebSocketClient sk = ws.get();
                    if (sk.getReadyState() == WebSocket.READYSTATE.OPEN) {
                        sk.close();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }



    /**
     * The heartbeat is destroyed before the client is dropped, so its timeout cannot fire in the
     * middle of the swap. Nulling client also makes the old socket's onClose see client != this.
     */
    private void reconnect(){
        try {
            if(heartCheck != null){
                heartCheck.destroy();
                heartCheck = null;
            }
            if(client != null){
                client.close();
                client = null;
            }
            initWebSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only from onClose of the current client on a normal closure. Afterwards the null
     * rtcMessageHandler makes the callbacks skip their emits, and string sends fail silently.
     */
    private void destroy(){
        Log.d(TAG,"destroy...");
        try {
            client=null;
            if(rtcMessageHandler != null){
                rtcMessageHandler.destroy();
                rtcMessageHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
