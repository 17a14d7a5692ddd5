/*
 * Stand-in for the app's server: the in-memory state of the stand-in server, seeded from
 * stubs/server/data.json. Whoever reads or changes it holds the State object's lock.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class State {
    public static final long TOKEN_VALIDITY = 60 * 60 * 1000;
    static final int TYPE_SIGN_UP = 1, TYPE_REGISTRATION = 2, TYPE_WINNINGS = 3, TYPE_WITHDRAWAL = 5;

    private static final Gson GSON = new Gson();
    private final SecureRandom random = new SecureRandom();

    public final long startedAt = System.currentTimeMillis();
    /** Where the stand-in's HTTP server is reached (for the avatar URLs it hands out). */
    String baseUrl = "";

    public JsonObject serverStatus;
    public JsonObject remoteConfig;
    public JsonObject newUserCoins;
    public JsonArray languages, topics, banners, questionFactoryBanners;
    /** topic id -> language -> questions. */
    public Map<String, Map<String, List<Question>>> demoQuestions;

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Long> tokens = new HashMap<>();
    public final Map<String, Long> tokenExpiry = new HashMap<>();
    public final Map<String, String> otps = new HashMap<>();
    public final Map<Long, Tournament> tournaments = new LinkedHashMap<>();
    public final List<QfQuestion> qfQuestions = new ArrayList<>();
    private long nextUid = 1001;
    private int nextTid = 1, nextQid = 1;

    public static class User {
        public long uid;
        public String username, name, email;
        public boolean isAdmin, isBlocked;
        public String phone, referralCode, referredBy;
        public int actualCoins, bonusCoins, addedCoins, tickets;
        public String avatarUrlMin, avatarUrl, languagePreference = "en";
        public transient int coinsEarned;
        public transient byte[] avatar;
        public transient String androidToken, androidTokenId;
        public transient JsonObject attribution;
        public final transient List<PassbookEntry> passbook = new ArrayList<>();
    }

    public static class PassbookEntry {
        public int bonusCoins, actualCoins, addedCoins, tickets;
        public String tid, message;
        public long timestamp;
        public int type;
    }

    public static class Question {
        public int factor = 1;
        public String question;
        public List<String> options;
        public int answerIndex;
    }

    public static class Prize {
        public int startRank, endRank;
        public double value;
    }

    public static class Tournament {
        public long mtid;
        public Integer topic;
        public String name;
        public int entryFee, basePotSize, minPotSize, maxPotSize = -1, maxParticipants = -1;
        public boolean isGold, isHidden, demoAvailable, ticketsAllowed, dynamicPrizeDistribution;
        public List<String> tags = new ArrayList<>(), info = new ArrayList<>();
        public String registrationCode = "";
        public List<Prize> prizeDistribution = new ArrayList<>();
        public Map<Integer, List<Prize>> prizeDistributions = new HashMap<>();
        public int scoreThreshold;
        /** Offsets in seconds from the stand-in's start, as the data file gives them. */
        public long start, end;
        public Map<String, List<Question>> questions = new HashMap<>();
        public long startTime, endTime;
        public boolean isResultProcessed;
        public final transient Map<Long, Registration> registrations = new LinkedHashMap<>();
        public final transient Map<Long, Long> reliveScores = new LinkedHashMap<>();
        /** The live game: started once the transition (5) went out, finished once results are in. */
        public transient boolean started, finished;
        /** The question being asked, -1 before the first. */
        public transient int currentQuestion = -1;

        int potSize() {
            int pot = basePotSize + registrations.size() * entryFee;
            if (pot < minPotSize) pot = minPotSize;
            if (maxPotSize != -1 && pot > maxPotSize) pot = maxPotSize;
            return pot;
        }

        List<Prize> prizesFor(int count) {
            if (!dynamicPrizeDistribution) return prizeDistribution;
            List<Prize> tier = new ArrayList<>();
            int best = -1;
            for (Map.Entry<Integer, List<Prize>> e : prizeDistributions.entrySet()) {
                if (count >= e.getKey() && e.getKey() > best) {
                    best = e.getKey();
                    tier = e.getValue();
                }
            }
            return tier;
        }
    }

    public static class Registration {
        public long uid, registeredOn;
        public boolean viaTicket;
        public String language;
        /** null until the player is sent a question. */
        public Integer score, rank;
        /** The winnings of each kind: winnings in actual coins, the rest as data.json gives them. */
        public int winnings, addedCoins, unlockedCoins, bonusCoins;
        public final Map<Integer, Answer> answers = new HashMap<>();
    }

    public static class Answer {
        public Integer responseIndex;
        public boolean isSkipped = true;
        public Long readTimestamp, responseTimestamp;
    }

    public static class QfQuestion {
        public String qid, question, correct, status;
        public List<String> incorrect;
        public Integer topic;
        public transient long uid;
    }

    State(JsonObject data) {
        serverStatus = data.getAsJsonObject("serverStatus");
        remoteConfig = data.getAsJsonObject("remoteConfig");
        newUserCoins = data.getAsJsonObject("newUserCoins");
        languages = data.getAsJsonArray("languages");
        topics = data.getAsJsonArray("topics");
        banners = data.getAsJsonArray("banners");
        questionFactoryBanners = data.getAsJsonArray("questionFactoryBanners");
        demoQuestions = GSON.fromJson(data.get("demoQuestions"),
                new TypeToken<Map<String, Map<String, List<Question>>>>() {}.getType());
        for (var e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = GSON.fromJson(o, User.class);
            if (o.has("coinsEarned")) u.coinsEarned = o.get("coinsEarned").getAsInt();
            users.put(u.uid, u);
            nextUid = Math.max(nextUid, u.uid + 1);
            if (u.actualCoins != 0 || u.bonusCoins != 0 || u.addedCoins != 0 || u.tickets != 0) {
                addEntry(u, TYPE_SIGN_UP, "Opening balance", u.bonusCoins, u.actualCoins, u.addedCoins, u.tickets);
            }
            if (o.has("questions")) {
                for (var q : o.getAsJsonArray("questions")) {
                    QfQuestion qf = GSON.fromJson(q, QfQuestion.class);
                    qf.uid = u.uid;
                    qfQuestions.add(qf);
                }
            }
        }
        for (var e : data.getAsJsonArray("tournaments")) {
            Tournament t = GSON.fromJson(e, Tournament.class);
            t.startTime = startedAt + t.start * 1000;
            t.endTime = startedAt + t.end * 1000;
            if (t.startTime <= startedAt) {
                t.started = t.finished = t.isResultProcessed = true;
            }
            if (e.getAsJsonObject().has("registrations")) {
                for (var r : e.getAsJsonObject().getAsJsonArray("registrations")) {
                    Registration reg = GSON.fromJson(r, Registration.class);
                    t.registrations.put(reg.uid, reg);
                }
            }
            tournaments.put(t.mtid, t);
        }
    }

    // ---- users and tokens ----

    /** Returns the user signed in with that token, or null when it is unknown or has expired. */
    public synchronized User userForToken(String token) {
        Long uid = token == null ? null : tokens.get(token);
        if (uid == null || tokenExpiry.get(token) < System.currentTimeMillis()) return null;
        return users.get(uid);
    }

    /** Logs the e-mail in, making the user when it is new; puts a fresh token in tokenOut[0]. */
    synchronized User login(String email, String[] tokenOut, boolean[] newUser) {
        User user = userByEmail(email);
        newUser[0] = user == null;
        if (user == null) {
            user = new User();
            user.uid = nextUid++;
            user.email = email;
            user.name = email.substring(0, email.indexOf('@'));
            user.referralCode = newReferralCode();
            users.put(user.uid, user);
            int bonus = coins("bonusCoins"), actual = coins("actualCoins"), added = coins("addedCoins"), tickets = coins("tickets");
            user.bonusCoins = bonus;
            user.actualCoins = actual;
            user.addedCoins = added;
            user.tickets = tickets;
            if (bonus != 0) addEntry(user, TYPE_SIGN_UP, "Sign up bonus", bonus, 0, 0, 0);
            if (actual != 0) addEntry(user, TYPE_SIGN_UP, "Sign up reward", 0, actual, 0, 0);
            if (added != 0) addEntry(user, TYPE_SIGN_UP, "Sign up play money", 0, 0, added, 0);
            if (tickets != 0) addEntry(user, TYPE_SIGN_UP, "Sign up tickets", 0, 0, 0, tickets);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.uid);
        tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_VALIDITY);
        tokenOut[0] = token;
        return user;
    }

    private int coins(String kind) {
        return newUserCoins.has(kind) ? newUserCoins.get(kind).getAsInt() : 0;
    }

    private String newReferralCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
            if (userByReferralCode(sb.toString()) == null) return sb.toString();
        }
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    synchronized User userByReferralCode(String code) {
        for (User u : users.values()) {
            if (u.referralCode != null && u.referralCode.equalsIgnoreCase(code)) return u;
        }
        return null;
    }

    synchronized PassbookEntry addEntry(User u, int type, String message, int bonus, int actual, int added, int tickets) {
        PassbookEntry p = new PassbookEntry();
        p.tid = "T" + (nextTid++);
        p.type = type;
        p.message = message;
        p.bonusCoins = bonus;
        p.actualCoins = actual;
        p.addedCoins = added;
        p.tickets = tickets;
        p.timestamp = System.currentTimeMillis();
        u.passbook.add(0, p);
        return p;
    }

    /** Makes a new one-time code for the number and keeps it. */
    synchronized String makeOtp(String number) {
        String otp = String.format("%06d", random.nextInt(1_000_000));
        otps.put(number, otp);
        return otp;
    }

    synchronized QfQuestion addQfQuestion(User u, QfQuestion q) {
        q.qid = "Q" + (1000 + nextQid++);
        q.status = "pending";
        q.uid = u.uid;
        qfQuestions.add(q);
        return q;
    }

    // ---- tournaments ----

    /** Registers the user, debiting the fee; returns null on success or the error message. */
    synchronized String register(User u, Tournament t, String code, boolean useTickets) {
        if (t.registrations.containsKey(u.uid)) return "You are already registered for this tournament";
        if (System.currentTimeMillis() >= t.startTime) return "Registrations are closed";
        if (t.maxParticipants >= 0 && t.registrations.size() >= t.maxParticipants) return "Max participants reached";
        if (!t.registrationCode.isEmpty() && !t.registrationCode.equals(code)) return "Wrong code";
        if (t.isGold) return "This tournament is only available on QuizApp Gold";
        Registration r = new Registration();
        if (t.entryFee > 0) {
            if (useTickets) {
                if (!t.ticketsAllowed) return "Tickets are not allowed for this tournament";
                if (u.tickets < 1) return "You don't have a ticket";
                u.tickets -= 1;
                addEntry(u, TYPE_REGISTRATION, "Registered for " + t.name, 0, 0, 0, -1);
                r.viaTicket = true;
            } else {
                if (u.bonusCoins < t.entryFee) return "You don't have sufficient Bonus Money";
                u.bonusCoins -= t.entryFee;
                addEntry(u, TYPE_REGISTRATION, "Registered for " + t.name, -t.entryFee, 0, 0, 0);
            }
        }
        r.uid = u.uid;
        r.registeredOn = System.currentTimeMillis();
        t.registrations.put(u.uid, r);
        return null;
    }

    /** Ranks the players, pays the prizes as actual coins and marks the results processed. */
    synchronized void processResults(Tournament t) {
        List<Registration> players = leaderboard(t);
        int pot = t.potSize();
        List<Prize> prizes = t.prizesFor(t.registrations.size());
        for (Registration r : players) {
            boolean eligible = t.scoreThreshold == 0 || (t.scoreThreshold == 1 ? r.score > 0 : r.score > t.scoreThreshold);
            int prize = 0;
            for (Prize p : prizes) {
                if (r.rank >= p.startRank && r.rank < p.endRank) prize = (int) (p.value * pot / 100.0);
            }
            if (eligible && prize > 0) {
                User u = users.get(r.uid);
                r.winnings = prize;
                u.actualCoins += prize;
                u.coinsEarned += prize;
                addEntry(u, TYPE_WINNINGS, "Winnings from " + t.name + " (rank " + r.rank + ")", 0, prize, 0, 0);
            }
        }
        t.isResultProcessed = true;
    }

    /** The players who were sent a question, by score, with their ranks set (1, 1, 3 for ties). */
    synchronized List<Registration> leaderboard(Tournament t) {
        List<Registration> list = new ArrayList<>();
        for (Registration r : t.registrations.values()) {
            if (r.score != null) list.add(r);
        }
        list.sort((a, b) -> b.score - a.score);
        for (int i = 0; i < list.size(); i++) {
            Registration r = list.get(i);
            r.rank = (i > 0 && list.get(i - 1).score.equals(r.score)) ? list.get(i - 1).rank : i + 1;
        }
        return list;
    }

    /** Scores an answer as the stand-in does: (1000 - rt) * factor for a right one, rt = (response - read) / 10. */
    static int score(Answer a, Question q) {
        if (a.isSkipped || a.readTimestamp == null || a.responseTimestamp == null) return 0;
        if (a.responseIndex == null || a.responseIndex != q.answerIndex) return 0;
        long rt = (a.responseTimestamp - a.readTimestamp) / 10;
        return (int) Math.max(0, (1000 - rt) * q.factor);
    }
}
