/*
 * Part of the course server stand-in: the live class chat server (WebSocket). Each connection gets
 * {"type":"init","client_id":..}; LiveApi binds a client to a user and a room (count_user {num} to
 * the room), hands the room its say and ppt messages and unbinds on leave; a closed connection
 * leaves too. Every connection gets {"type":"ping"} every few seconds.
 */
package stubs.server;

import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatServer extends WebSocketServer {
    private final Store store;
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "chat-ping");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, WebSocket> clients = new HashMap<>();
    /** client_id -> {uid, room} of the bound clients. */
    private final Map<String, String[]> bound = new HashMap<>();
    private int lastId;

    public ChatServer(InetSocketAddress address, Store store) {
        super(address);
        this.store = store;
        setReuseAddr(true);
    }

    /** Blocks until the server listens, so that getPort() tells the bound port. */
    public void awaitStart() throws InterruptedException {
        started.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        pinger.scheduleAtFixedRate(() -> broadcast(message("ping").toString()), 3, 3, TimeUnit.SECONDS);
        started.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        pinger.shutdownNow();
        super.stop(timeout, closeMessage);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String id;
        synchronized (this) {
            id = String.valueOf(++lastId);
            clients.put(id, conn);
        }
        conn.setAttachment(id);
        JsonObject init = message("init");
        init.addProperty("client_id", id);
        conn.send(init.toString());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String id = conn.getAttachment();
        clients.remove(id);
        String[] was = bound.remove(id);
        if (was != null) {
            sendCount(was[1]);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[chat] " + ex);
    }

    /** Joins the connection clientId to the user and the room; false if no such connection is open. */
    public synchronized boolean bind(String clientId, String uid, String room) {
        if (!clients.containsKey(clientId)) {
            return false;
        }
        String[] was = bound.put(clientId, new String[]{uid, room});
        if (was != null && !was[1].equals(room)) {
            sendCount(was[1]);
        }
        sendCount(room);
        return true;
    }

    /** Unbinds the user's connections in the room. */
    public synchronized void leave(String uid, String room) {
        for (Iterator<String[]> it = bound.values().iterator(); it.hasNext(); ) {
            String[] b = it.next();
            if (b[0].equals(uid) && b[1].equals(room)) {
                it.remove();
            }
        }
        sendCount(room);
    }

    /** How many connections are bound to the room. */
    public synchronized int count(String room) {
        int n = 0;
        for (String[] b : bound.values()) {
            if (b[1].equals(room)) {
                n++;
            }
        }
        return n;
    }

    /** Sends the message to every connection bound to the room. */
    public synchronized void toRoom(String room, JsonObject message) {
        for (Map.Entry<String, String[]> e : bound.entrySet()) {
            WebSocket conn = clients.get(e.getKey());
            if (e.getValue()[1].equals(room) && conn != null && conn.isOpen()) {
                try {
                    conn.send(message.toString());
                } catch (RuntimeException closing) {
                    System.out.println("[chat] " + closing);
                }
            }
        }
    }

    private void sendCount(String room) {
        JsonObject count = message("count_user");
        count.addProperty("num", String.valueOf(count(room)));
        toRoom(room, count);
    }

    static JsonObject message(String type) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        return m;
    }
}
