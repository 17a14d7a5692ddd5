/*
 * Stand-in for the app's server, which is not in this repo. It serves every endpoint of the app's
 * util/ApiEndpoints over HTTP (the JDK's HttpServer) and the realtime and gameplay websockets
 * (WebSockets), with in-memory State seeded from stubs/server/data.json. Every answer is computed
 * from the requests it received.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Gson GSON = new Gson();
    private static final Pattern TOURNAMENT = Pattern.compile("^/v1\\.0/mini-tournament/([^/]+)/(-?\\d+)(/.*)?$");
    private static final Pattern LOBBY = Pattern.compile("^/v1\\.0/mini-tournament/([^/]+)/lobby$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+$");

    public final State state;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final WebSockets webSockets;
    /** Paths answered with an empty 200 body, as a broken proxy answers; tests of the app's error paths set them. */
    public final Set<String> emptyBodies = ConcurrentHashMap.newKeySet();

    private StandInServer(Path dataFile, int httpPort, int realtimePort, int gameplayPort) throws IOException, InterruptedException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        state = new State(data);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        http.start();
        state.baseUrl = httpUrl();
        webSockets = new WebSockets(state, realtimePort, gameplayPort);
    }

    /** Starts the stand-in on 127.0.0.1 with free ports. */
    public static StandInServer start(Path dataFile) throws IOException, InterruptedException {
        return new StandInServer(dataFile, 0, 0, 0);
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String realtimeWsUrl() {
        return "ws://127.0.0.1:" + webSockets.realtime.getPort();
    }

    public String gameplayWsUrl() {
        return "ws://127.0.0.1:" + webSockets.gameplay.getPort();
    }

    /** The one-time code last made for that number, or null. */
    public String otpFor(String number) {
        synchronized (state) {
            return state.otps.get(number);
        }
    }

    public void setServerStatus(boolean serverAvailable, int minSupportedAndroidVersion) {
        synchronized (state) {
            state.serverStatus.addProperty("serverAvailable", serverAvailable);
            state.serverStatus.addProperty("minSupportedAndroidVersion", minSupportedAndroidVersion);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        webSockets.stop();
    }

    /** Starts it by hand: httpPort realtimePort gameplayPort [dataFile]. */
    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 3 ? args[3] : "stubs/server/data.json");
        StandInServer server = new StandInServer(data, Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("bririria.api=" + server.httpUrl());
        System.out.println("bririria.realtimeWs=" + server.realtimeWsUrl());
        System.out.println("bririria.gameplayWs=" + server.gameplayWsUrl());
    }

    // ---- HTTP ----

    /** Ends a request with a status other than 200. */
    private static class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (emptyBodies.contains(path)) {
                send(ex, 200, "application/json", new byte[0]);
                return;
            }
            if (method.equals("GET") && path.equals("/v1.0/timestamp")) {
                send(ex, 200, "text/plain", String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (method.equals("GET") && path.matches("^/avatars/\\d+\\.jpg$")) {
                byte[] avatar;
                synchronized (state) {
                    State.User u = state.users.get(Long.parseLong(path.replaceAll("\\D", "")));
                    avatar = u == null ? null : u.avatar;
                }
                if (avatar == null) throw new Status(404, "Not found");
                send(ex, 200, "image/jpeg", avatar);
                return;
            }
            JsonElement parsed = text.isBlank() ? null : JsonParser.parseString(text);
            JsonObject body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            JsonObject reply;
            synchronized (state) {
                reply = route(method, path, query, body, ex.getRequestHeaders().getFirst("Authorization"));
            }
            if (reply == null) throw new Status(404, "Not found");
            send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Status s) {
            send(ex, s.code, "application/json", fail(s.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, "application/json", fail("Bad request").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private State.User auth(String authorization) throws Status {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        State.User user = state.userForToken(token);
        if (user == null) throw new Status(401, "Unauthorized");
        return user;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("error", "");
        return o;
    }

    private static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", error);
        return o;
    }

    private static JsonObject ok(String key, Object value) {
        JsonObject o = ok();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return o;
    }

    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static <T> List<T> page(List<T> list, Map<String, String> query) {
        int offset = Math.min(list.size(), Integer.parseInt(query.getOrDefault("offset", "0")));
        int count = Integer.parseInt(query.getOrDefault("count", String.valueOf(list.size())));
        return new ArrayList<>(list.subList(offset, Math.min(list.size(), offset + Math.max(0, count))));
    }

    /** Answers one request under the state lock; null for an unknown route. */
    private JsonObject route(String method, String path, Map<String, String> query, JsonObject body, String authorization) throws Status {
        boolean get = method.equals("GET"), post = method.equals("POST");
        // Reached without an access token.
        if (post && path.equals("/v1.0/auth/login")) return login(body);
        if (get && path.equals("/app/serverstatus")) {
            JsonObject o = state.serverStatus.deepCopy();
            o.addProperty("success", true);
            o.addProperty("error", "");
            return o;
        }
        if (get && path.equals("/v1.0/topic/notificationTopics")) {
            JsonArray topics = new JsonArray();
            for (JsonElement e : state.topics) {
                JsonObject t = new JsonObject();
                t.add("topic", e.getAsJsonObject().get("topic"));
                t.add("name", e.getAsJsonObject().get("name"));
                topics.add(t);
            }
            return ok("topics", topics);
        }
        if (get && path.equals("/v1.0/topic/tournamentTopics")) return ok("topics", state.topics);

        State.User user = auth(authorization);
        if (get && path.equals("/v1.0/misc/getRemoteConfig")) {
            JsonObject o = state.remoteConfig.deepCopy();
            o.addProperty("success", true);
            o.addProperty("error", "");
            return o;
        }
        if (get && path.equals("/v1.0/misc/getSupportedLanguages")) return ok("languages", state.languages);
        if (post && path.equals("/v1.0/misc/requestOtp")) {
            String number = str(body, "number");
            if (number == null || !number.matches("^\\+91[6789][0-9]{9}$")) return fail("Please enter a valid number");
            String otp = state.makeOtp(number);
            System.out.println("stand-in server: OTP for " + number + " is " + otp);
            return ok();
        }
        if (post && path.equals("/v1.0/misc/verifyOtp")) {
            String number = str(body, "number"), otp = str(body, "otp");
            if (number == null || otp == null || !otp.equals(state.otps.get(number))) return fail("Wrong OTP");
            state.otps.remove(number);
            user.phone = number;
            return ok();
        }
        if (get && path.equals("/v1.0/user/me")) return userJson(user);
        if (post && path.equals("/v1.0/user/me")) return updateUser(user, body);
        if (post && path.equals("/v1.0/user/me/referredBy")) {
            String code = str(body, "referralCode");
            State.User referrer = code == null ? null : state.userByReferralCode(code.trim());
            if (user.referredBy != null) return fail("You have already used a referral code");
            if (referrer == null) return fail("Invalid referral code");
            if (referrer == user) return fail("You can't use your own referral code");
            user.referredBy = referrer.referralCode;
            return ok();
        }
        if (get && path.equals("/v1.0/user/me/passbook")) return ok("transactions", page(user.passbook, query));
        if (post && path.equals("/v1.0/user/me/coins/actualCoins")) return withdraw(user, body);
        if (post && path.equals("/v1.0/user/me/androidToken")) {
            user.androidToken = str(body, "token");
            user.androidTokenId = str(body, "tokenId");
            return ok();
        }
        if (post && path.equals("/v1.0/user/me/attribution")) {
            user.attribution = body;
            return ok();
        }
        if (get && path.equals("/v1.0/banner")) return ok("banners", state.banners);
        if (get && path.equals("/v1.0/banner/questionfactory")) return ok("banners", state.questionFactoryBanners);
        if (get && path.equals("/v1.0/leaderboard/-1")) return overallLeaderboard(query);
        if (get && path.startsWith("/v1.0/demo-quiz/")) {
            String[] parts = path.split("/");
            if (parts.length != 5) return null;
            Map<String, List<State.Question>> byLanguage = state.demoQuestions.get(parts[4]);
            List<State.Question> questions = byLanguage == null ? null : byLanguage.get(parts[3]);
            if (questions == null) return fail("No demo quiz for this topic");
            return ok("questions", questions);
        }
        if (path.equals("/v1.0/questionfactory/me/questions")) {
            if (post) return submitQuestion(user, body);
            if (get) {
                List<State.QfQuestion> mine = new ArrayList<>();
                for (State.QfQuestion q : state.qfQuestions) {
                    if (q.uid == user.uid && q.status.equals(query.get("status"))) mine.add(q);
                }
                return ok("questions", mine);
            }
        }
        Matcher lobby = LOBBY.matcher(path);
        if (get && lobby.matches()) {
            JsonArray list = new JsonArray();
            for (State.Tournament t : state.tournaments.values()) {
                if (!t.isHidden && t.questions.containsKey(lobby.group(1))) list.add(tournamentJson(t, lobby.group(1)));
            }
            return ok("tournaments", list);
        }
        Matcher m = TOURNAMENT.matcher(path);
        if (m.matches()) return tournamentRoute(get, post, m.group(1), Long.parseLong(m.group(2)),
                m.group(3) == null ? "" : m.group(3), query, body, user);
        return null;
    }

    private JsonObject login(JsonObject body) throws Status {
        String idToken = str(body, "idToken");
        if (idToken == null || !idToken.startsWith("standin:") || !EMAIL.matcher(idToken.substring(8)).matches()) {
            throw new Status(401, "Invalid id token");
        }
        String[] token = new String[1];
        boolean[] newUser = new boolean[1];
        state.login(idToken.substring(8).toLowerCase(), token, newUser);
        JsonObject o = ok();
        o.addProperty("accessToken", token[0]);
        o.addProperty("validity", State.TOKEN_VALIDITY);
        o.addProperty("newUser", newUser[0]);
        return o;
    }

    private JsonObject userJson(State.User user) {
        JsonObject o = GSON.toJsonTree(user).getAsJsonObject();
        o.addProperty("success", true);
        o.addProperty("error", "");
        return o;
    }

    private JsonObject updateUser(State.User user, JsonObject body) {
        String username = str(body, "username");
        if (username == null || username.trim().isEmpty()) return fail("Username is required");
        for (State.User other : state.users.values()) {
            if (other != user && username.equalsIgnoreCase(other.username)) return fail("Username already taken");
        }
        String avatar = str(body, "avatar");
        if (avatar != null) {
            try {
                user.avatar = Base64.getMimeDecoder().decode(avatar);
            } catch (IllegalArgumentException e) {
                return fail("Invalid picture");
            }
            user.avatarUrl = user.avatarUrlMin = state.baseUrl + "/avatars/" + user.uid + ".jpg?v=" + System.currentTimeMillis();
        }
        user.username = username;
        if (str(body, "name") != null) user.name = str(body, "name");
        if (str(body, "languagePreference") != null) user.languagePreference = str(body, "languagePreference");
        return ok();
    }

    private JsonObject withdraw(State.User user, JsonObject body) {
        String number = str(body, "number");
        int coins = body.has("coins") && !body.get("coins").isJsonNull() ? body.get("coins").getAsInt() : 0;
        if (number == null || number.isEmpty()) return fail("Please add a paytm number");
        if (coins <= 0) return fail("Invalid amount");
        if (coins > user.actualCoins) return fail("You don't have enough winnings to withdraw this amount");
        user.actualCoins -= coins;
        String rupees = coins % 10 == 0 ? String.valueOf(coins / 10) : String.valueOf(coins / 10.0);
        state.addEntry(user, State.TYPE_WITHDRAWAL, "Withdrawal of Rs " + rupees + " to Paytm " + number, 0, -coins, 0, 0);
        JsonObject o = ok();
        o.addProperty("message", "Rs " + rupees + " will be sent to your Paytm number " + number);
        return o;
    }

    private JsonObject submitQuestion(State.User user, JsonObject body) {
        State.QfQuestion q = GSON.fromJson(body, State.QfQuestion.class);
        boolean known = false;
        for (JsonElement t : state.topics) {
            if (q.topic != null && t.getAsJsonObject().get("topic").getAsInt() == q.topic) known = true;
        }
        if (!known) return fail("Unknown topic");
        if (q.question == null || q.question.isBlank() || q.correct == null || q.correct.isBlank()
                || q.incorrect == null || q.incorrect.size() != 3) {
            return fail("The question is incomplete");
        }
        State.QfQuestion stored = state.addQfQuestion(user, q);
        JsonObject o = ok();
        o.addProperty("qid", stored.qid);
        return o;
    }

    private JsonObject overallLeaderboard(Map<String, String> query) {
        List<State.User> list = new ArrayList<>(state.users.values());
        list.sort((a, b) -> b.coinsEarned - a.coinsEarned);
        JsonArray entries = new JsonArray();
        int rank = 0;
        for (int i = 0; i < list.size(); i++) {
            State.User u = list.get(i);
            if (i == 0 || list.get(i - 1).coinsEarned != u.coinsEarned) rank = i + 1;
            JsonObject e = entry(u, rank);
            e.addProperty("coinsEarned", u.coinsEarned);
            entries.add(e);
        }
        JsonArray pageOf = new JsonArray();
        page(entries.asList(), query).forEach(pageOf::add);
        return ok("leaderboard", pageOf);
    }

    private static JsonObject entry(State.User u, int rank) {
        JsonObject e = new JsonObject();
        e.addProperty("rank", rank);
        e.addProperty("uid", u.uid);
        e.addProperty("avatarUrlMin", u.avatarUrlMin);
        e.addProperty("username", u.username);
        return e;
    }

    private JsonObject tournamentJson(State.Tournament t, String language) {
        JsonObject o = GSON.toJsonTree(t).getAsJsonObject();
        o.remove("start");
        o.remove("end");
        o.remove("questions");
        o.addProperty("numQuestions", t.questions.get(language).size());
        o.addProperty("numRegistrations", t.registrations.size());
        o.addProperty("success", true);
        o.addProperty("error", "");
        return o;
    }

    private JsonObject tournamentRoute(boolean get, boolean post, String language, long mtid, String rest,
                                       Map<String, String> query, JsonObject body, State.User user) {
        State.Tournament t = state.tournaments.get(mtid);
        if (t == null || !t.questions.containsKey(language)) return fail("Tournament not found");
        State.Registration reg = t.registrations.get(user.uid);
        List<State.Question> questions = t.questions.get(language);
        boolean ended = System.currentTimeMillis() > t.endTime;
        if (get && rest.isEmpty()) return tournamentJson(t, language);
        if (get && rest.equals("/users/me")) {
            JsonObject o = ok();
            o.addProperty("isRegistered", reg != null);
            JsonObject winnings = new JsonObject();
            winnings.addProperty("actualCoins", reg == null ? 0 : reg.winnings);
            winnings.addProperty("addedCoins", reg == null ? 0 : reg.addedCoins);
            winnings.addProperty("unlockedCoins", reg == null ? 0 : reg.unlockedCoins);
            winnings.addProperty("bonusCoins", reg == null ? 0 : reg.bonusCoins);
            o.add("winnings", winnings);
            if (reg != null && t.isResultProcessed && reg.score != null) {
                state.leaderboard(t);
                o.addProperty("score", reg.score);
                o.addProperty("rank", reg.rank);
            }
            return o;
        }
        if (post && rest.equals("/users/me")) {
            String error = state.register(user, t, str(body, "registrationCode"),
                    body.has("useTickets") && body.get("useTickets").getAsBoolean());
            if (error != null) return fail(error);
            webSockets.registrationsChanged(t);
            JsonObject o = ok();
            o.addProperty("numRegistrations", t.registrations.size());
            return o;
        }
        if (get && rest.equals("/leaderboard")) {
            JsonArray entries = new JsonArray();
            for (State.Registration r : page(state.leaderboard(t), query)) {
                JsonObject e = entry(state.users.get(r.uid), r.rank);
                e.addProperty("score", r.score);
                entries.add(e);
            }
            return ok("leaderboard", entries);
        }
        if (get && rest.equals("/users/me/scorecard")) {
            if (reg == null) return fail("You are not registered for this tournament");
            if (!t.finished) return fail("The scorecard is available once the tournament is over");
            JsonArray scorecard = new JsonArray();
            for (int i = 0; i < questions.size(); i++) {
                State.Question q = questions.get(i);
                State.Answer a = reg.answers.getOrDefault(i, new State.Answer());
                JsonObject e = GSON.toJsonTree(q).getAsJsonObject();
                e.addProperty("index", i);
                e.addProperty("responseIndex", a.responseIndex);
                e.addProperty("responseTimestamp", a.responseTimestamp);
                e.addProperty("readTimestamp", a.readTimestamp);
                e.addProperty("isSkipped", a.isSkipped);
                scorecard.add(e);
            }
            return ok("scorecard", scorecard);
        }
        if (rest.startsWith("/relive/") && !ended) return fail("Relive opens after the tournament ends");
        if (get && rest.equals("/relive/questions")) return ok("questions", questions);
        if (post && rest.equals("/relive/me")) {
            if (!body.has("score") || body.get("score").isJsonNull()) return fail("No score");
            t.reliveScores.put(user.uid, body.get("score").getAsLong());
            return ok();
        }
        if (get && rest.equals("/relive/leaderboard")) {
            List<Map.Entry<Long, Long>> list = new ArrayList<>(t.reliveScores.entrySet());
            list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            JsonArray entries = new JsonArray();
            int rank = 0;
            for (int i = 0; i < list.size(); i++) {
                if (i == 0 || !list.get(i - 1).getValue().equals(list.get(i).getValue())) rank = i + 1;
                JsonObject e = entry(state.users.get(list.get(i).getKey()), rank);
                e.addProperty("score", list.get(i).getValue());
                entries.add(e);
            }
            JsonArray pageOf = new JsonArray();
            page(entries.asList(), query).forEach(pageOf::add);
            return ok("leaderboard", pageOf);
        }
        if (get && rest.equals("/relive/me/rank")) {
            Long mine = t.reliveScores.get(user.uid);
            if (mine == null) return fail("You have not played this relive yet");
            int rank = 1;
            for (long s : t.reliveScores.values()) {
                if (s > mine) rank++;
            }
            JsonObject o = ok();
            o.addProperty("rank", rank);
            return o;
        }
        return null;
    }
}
