package signaling;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the signaling room server that the plug-in talks to. Start it with a port:
 * java signaling.SignalingServer 3000
 *
 * Every message but the heartbeat is {"eventName": E, "data": {...}}.
 * - on open: _connected {"you": id}, a new id for each socket.
 * - __join {"room": R}: _peers {"you": id, "connections": [ids already in R]} to the joiner,
 *   _new_peer {"socketId": id} to the others in R.
 * - __offer, __answer, __ice_candidate {"socketId": peer, ...}: relayed to that peer as _offer,
 *   _answer, _ice_candidate, with socketId set to the sender.
 * - on close: _remove_peer {"socketId": id} to the others in the socket's room.
 * - the heartbeat: "_heratbeat" is answered with "__heratbeat".
 */
public class SignalingServer extends WebSocketServer {
    private final Map<WebSocket, String> ids = new HashMap<WebSocket, String>();
    private final Map<String, WebSocket> sockets = new HashMap<String, WebSocket>();
    private final Map<WebSocket, String> rooms = new HashMap<WebSocket, String>();

    public SignalingServer(InetSocketAddress address) {
        super(address);
    }

    public static void main(String[] args) {
        new SignalingServer(new InetSocketAddress(Integer.parseInt(args[0]))).start();
    }

    private static void send(WebSocket conn, String eventName, JSONObject data) throws JSONException {
        if (conn != null) {
            conn.send(new JSONObject().put("eventName", eventName).put("data", data).toString());
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String id = UUID.randomUUID().toString();
        try {
            synchronized (rooms) {
                ids.put(conn, id);
                sockets.put(id, conn);
                send(conn, "_connected", new JSONObject().put("you", id));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (message.equals("_heratbeat")) {
            conn.send("__heratbeat");
            return;
        }
        if (message.equals("__heratbeat")) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            String eventName = json.getString("eventName");
            JSONObject data = json.getJSONObject("data");
            synchronized (rooms) {
                String id = ids.get(conn);
                if (eventName.equals("__join")) {
                    String room = data.getString("room");
                    JSONArray connections = new JSONArray();
                    for (Map.Entry<WebSocket, String> member : rooms.entrySet()) {
                        if (member.getValue().equals(room)) {
                            connections.put(ids.get(member.getKey()));
                            send(member.getKey(), "_new_peer", new JSONObject().put("socketId", id));
                        }
                    }
                    rooms.put(conn, room);
                    send(conn, "_peers", new JSONObject().put("you", id).put("connections", connections));
                } else {
                    WebSocket peer = sockets.get(data.getString("socketId"));
                    send(peer, eventName.substring(1), data.put("socketId", id));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Locks the maps, not the server: WebSocketServer.stop() holds the server while closing. */
    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        try {
            synchronized (rooms) {
                String id = ids.remove(conn);
                sockets.remove(id);
                String room = rooms.remove(conn);
                for (Map.Entry<WebSocket, String> member : rooms.entrySet()) {
                    if (member.getValue().equals(room)) {
                        send(member.getKey(), "_remove_peer", new JSONObject().put("socketId", id));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("signaling server on port " + getPort());
    }
}
