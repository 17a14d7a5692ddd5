/*
 * Stand-in for the app's server: its two websockets (Java-WebSocket), realtime and gameplay, each
 * on its own port at /v1.0/mini-tournament/websocket, and the live games that the gameplay one
 * plays. Frames are {"a": method, "b": object} as the app's NetworkClasses/Websocket read them.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

class WebSockets {
    static final String PATH = "/v1.0/mini-tournament/websocket";
    static final int INITIALIZED = 1, AUTH = 2, TOURNAMENT_INFO = 3, TOURNAMENT_QUESTION = 4,
            TOURNAMENT_START = 5, TOURNAMENT_FINISHED = 6, TOURNAMENT_ANSWER = 7;
    /** Close code after which the app does not reconnect. */
    static final int REFUSED = 4004;
    static final long TRANSITION_MS = 6000, QUESTION_MS = 10000;

    private final State state;
    final Server realtime, gameplay;
    private final List<Thread> games = new ArrayList<>();

    /** What a socket authenticated as. */
    private static class Session {
        long uid, mtid;
        String language;
    }

    WebSockets(State state, int realtimePort, int gameplayPort) throws InterruptedException {
        this.state = state;
        realtime = new Server(realtimePort, false);
        gameplay = new Server(gameplayPort, true);
        realtime.begin();
        gameplay.begin();
        for (State.Tournament t : state.tournaments.values()) {
            if (!t.started) {
                Thread game = new Thread(() -> play(t), "stand-in game " + t.mtid);
                game.setDaemon(true);
                game.start();
                games.add(game);
            }
        }
    }

    void stop() {
        for (Thread game : games) game.interrupt();
        try {
            realtime.stop(1000);
            gameplay.stop(1000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    class Server extends WebSocketServer {
        private final boolean isGameplay;
        private final CountDownLatch started = new CountDownLatch(1);

        Server(int port, boolean isGameplay) {
            super(new InetSocketAddress("127.0.0.1", port));
            this.isGameplay = isGameplay;
            setReuseAddr(true);
        }

        void begin() throws InterruptedException {
            start();
            started.await();
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!PATH.equals(handshake.getResourceDescriptor())) {
                conn.close(REFUSED, "Unknown path");
                return;
            }
            JsonObject timeouts = new JsonObject();
            timeouts.addProperty("r", 20000);
            timeouts.addProperty("s", 10000);
            send(conn, INITIALIZED, timeouts);
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            int method = frame.get("a").getAsInt();
            JsonObject b = frame.has("b") && frame.get("b").isJsonObject() ? frame.getAsJsonObject("b") : new JsonObject();
            synchronized (state) {
                if (method == AUTH) auth(conn, b, isGameplay);
                else if (method == TOURNAMENT_ANSWER && isGameplay) answer(conn, b);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            // The game loop looks again at who is connected every quarter second.
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.out.println("stand-in server websocket: " + ex);
        }
    }

    private static void send(WebSocket conn, int method, JsonObject data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("a", method);
        frame.add("b", data);
        try {
            conn.send(frame.toString());
        } catch (WebsocketNotConnectedException ignored) {
            // it closed meanwhile
        }
    }

    private void auth(WebSocket conn, JsonObject b, boolean isGameplay) {
        State.User user = state.userForToken(b.has("k") ? b.get("k").getAsString() : null);
        State.Tournament t = b.has("l") ? state.tournaments.get(b.get("l").getAsLong()) : null;
        String language = b.has("m") ? b.get("m").getAsString() : "en";
        if (user == null || t == null || !t.questions.containsKey(language)) {
            conn.close(REFUSED, "Unauthorized");
            return;
        }
        Session session = new Session();
        session.uid = user.uid;
        session.mtid = t.mtid;
        session.language = language;
        if (!isGameplay) {
            conn.setAttachment(session);
            JsonObject info = new JsonObject();
            info.addProperty("c", t.registrations.size());
            send(conn, TOURNAMENT_INFO, info);
            return;
        }
        State.Registration reg = t.registrations.get(user.uid);
        if (reg == null) {
            conn.close(REFUSED, "Not registered");
            return;
        }
        conn.setAttachment(session);
        if (reg.language == null) reg.language = language;
        if (t.finished) {
            send(conn, TOURNAMENT_FINISHED, new JsonObject());
        } else if (t.currentQuestion >= 0) {
            State.Answer a = reg.answers.get(t.currentQuestion);
            if (a == null || a.responseTimestamp == null) sendQuestion(conn, t, reg, t.currentQuestion);
        } else if (t.started) {
            send(conn, TOURNAMENT_START, new JsonObject());
        }
        state.notifyAll();
    }

    private void answer(WebSocket conn, JsonObject b) {
        Session session = conn.getAttachment();
        if (session == null) return;
        State.Tournament t = state.tournaments.get(session.mtid);
        State.Registration reg = t.registrations.get(session.uid);
        int index = b.has("g") ? b.get("g").getAsInt() : -1;
        State.Answer a = reg.answers.get(index);
        if (t.finished || a == null || a.responseTimestamp != null) return;
        a.isSkipped = b.has("i") && b.get("i").getAsBoolean();
        a.responseIndex = b.has("h") ? b.get("h").getAsInt() : null;
        a.responseTimestamp = a.readTimestamp + (b.has("q") ? b.get("q").getAsLong() : System.currentTimeMillis() - a.readTimestamp);
        List<State.Question> questions = t.questions.get(reg.language);
        int score = 0;
        for (var e : reg.answers.entrySet()) score += State.score(e.getValue(), questions.get(e.getKey()));
        reg.score = score;
        state.notifyAll();
    }

    private void sendQuestion(WebSocket conn, State.Tournament t, State.Registration reg, int index) {
        State.Question q = t.questions.get(reg.language).get(index);
        State.Answer a = reg.answers.get(index);
        if (a == null) {
            a = new State.Answer();
            a.readTimestamp = System.currentTimeMillis();
            reg.answers.put(index, a);
        }
        if (reg.score == null) reg.score = 0;
        JsonObject o = new JsonObject();
        o.addProperty("g", index);
        o.addProperty("f", q.factor);
        o.addProperty("d", q.question);
        o.add("e", new Gson().toJsonTree(q.options));
        send(conn, TOURNAMENT_QUESTION, o);
    }

    /** The gameplay sockets of the tournament's registered players. */
    private List<WebSocket> players(State.Tournament t) {
        List<WebSocket> list = new ArrayList<>();
        for (WebSocket conn : gameplay.getConnections()) {
            Session s = conn.getAttachment();
            if (s != null && s.mtid == t.mtid && conn.isOpen()) list.add(conn);
        }
        return list;
    }

    void registrationsChanged(State.Tournament t) {
        JsonObject info = new JsonObject();
        info.addProperty("c", t.registrations.size());
        for (WebSocket conn : realtime.getConnections()) {
            Session s = conn.getAttachment();
            if (s != null && s.mtid == t.mtid) send(conn, TOURNAMENT_INFO, info);
        }
    }

    /** Plays a tournament at its start time: 5, then each question, then results and 6. */
    private void play(State.Tournament t) {
        try {
            // startTime is read again as it goes, so a test may move a tournament that has not started.
            while (true) {
                long wait;
                synchronized (state) {
                    wait = t.startTime - System.currentTimeMillis();
                }
                if (wait <= 0) break;
                Thread.sleep(Math.min(wait, 250));
            }
            synchronized (state) {
                t.started = true;
                for (WebSocket conn : players(t)) send(conn, TOURNAMENT_START, new JsonObject());
            }
            Thread.sleep(TRANSITION_MS);
            int count = t.questions.values().iterator().next().size();
            for (int i = 0; i < count; i++) {
                synchronized (state) {
                    t.currentQuestion = i;
                    long deadline = System.currentTimeMillis() + QUESTION_MS;
                    for (WebSocket conn : players(t)) {
                        sendQuestion(conn, t, t.registrations.get(((Session) conn.getAttachment()).uid), i);
                    }
                    while (System.currentTimeMillis() < deadline && !allAnswered(t, i)) {
                        state.wait(Math.max(1, Math.min(250, deadline - System.currentTimeMillis())));
                    }
                }
            }
            synchronized (state) {
                t.finished = true;
                state.processResults(t);
                for (WebSocket conn : players(t)) send(conn, TOURNAMENT_FINISHED, new JsonObject());
            }
        } catch (InterruptedException ignored) {
            // the stand-in is stopping
        }
    }

    private boolean allAnswered(State.Tournament t, int index) {
        List<WebSocket> players = players(t);
        for (WebSocket conn : players) {
            State.Answer a = t.registrations.get(((Session) conn.getAttachment()).uid).answers.get(index);
            if (a == null || a.responseTimestamp == null) return false;
        }
        return !players.isEmpty();
    }
}
