// Stand-in for the app's backend server (which cannot be had here): the in-memory state and the
// logic of every REST call. Test code may read and change the public fields (take the store's lock
// with synchronized (store) when changing them while the app runs).
package com.belberia.adamdateseve.backend;

import com.google.gson.Gson;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Imitates the app's backend entirely in memory. The constructor loads accounts, likes and
 * messages from seed.json on the classpath, and each seeded colour becomes a generated
 * solid-colour JPEG photo. call maps a route name, string parameters and uploaded parts to a
 * handler that returns a Map, List or Text, or throws ApiError. Five account routes run without a
 * token; any other known route needs the token of an existing account (401), while unknown names
 * give 404 first. Public methods lock the store, ids come from per-kind counters starting at 1,
 * and profile views and messages emit Socket.IO events through the Emitter.
 */
public class Store {
    public static final int PER_PAGE = 10;
    public static final int TRIAL_DAYS = 7;
    public static final String TRIAL = "TRIAL";
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter BIRTHDAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /** Sends a Socket.IO event to the room of one user. */
    public interface Emitter { void emit(int userId, String event, Map<String, Object> payload); }

    /** An HTTP error: status and JSON body. */
    public static class ApiError extends RuntimeException {
        public final int status;
        public final Map<String, Object> body;
        ApiError(int status, Map<String, Object> body) { super(status + " " + body); this.status = status; this.body = body; }
    }

    /** A plain-text answer (saveprofilephoto). */
    public record Text(String text) {}

    /** One uploaded file part of a multipart request. */
    public record Part(String filename, String contentType, byte[] data) {}

    /** A stored file served under /photos/. */
    public record StoredFile(String contentType, byte[] data) {}

    public static class Account {
        public int id;
        public String name, email = "", password, birthday, address, gender, interestedIn, description = "";
        public String registrationType, socialToken, token, pushToken, photo;
        public double latitude, longitude;
        public final List<Photo> photos = new ArrayList<>();
        public String secretQuestion, secretAnswer;
        /** Ids of the users that answered this user's secret question. */
        public final java.util.Set<Integer> approved = new java.util.HashSet<>();
        public LocalDateTime registeredAt = LocalDateTime.now();
        public String subscriptionName = TRIAL, purchaseToken;
        public LocalDateTime subscriptionEnds = registeredAt.plusDays(TRIAL_DAYS);
    }

    public static class Photo {
        public int id, position;
        public String url, file;
    }

    /** A like or a profile view: sender looked at / liked receiver. */
    public static class Event {
        public int id, senderId, receiverId;
        public boolean viewed;
        public LocalDateTime createdAt = LocalDateTime.now();
    }

    public static class Channel { public int id, user1, user2; }

    public static class Msg {
        public int id, channelId, senderId, receiverId;
        public String text;
        public boolean viewed;
        public LocalDateTime createdAt = LocalDateTime.now();
    }

    public record Report(int reporterId, int userId, String message) {}

    /** Test hook: validatesubscription refuses unless test code sets this (nothing here can verify a store purchase). */
    public volatile boolean acceptSubscriptions;
    public final Map<Integer, Account> users = new LinkedHashMap<>();
    public final List<Event> likes = new ArrayList<>(), views = new ArrayList<>();
    public final List<Channel> channels = new ArrayList<>();
    public final List<Msg> messages = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    private final String baseUrl;
    private final Emitter emitter;
    private final SecureRandom random = new SecureRandom();
    private int userSeq, photoSeq, fileSeq, likeSeq, viewSeq, channelSeq, msgSeq;

    /** baseUrl like "http://127.0.0.1:8080/"; the seed is loaded from seed.json on the classpath. */
    public Store(String baseUrl, Emitter emitter) {
        this.baseUrl = baseUrl;
        this.emitter = emitter;
        loadSeed();
    }

    // ---------------------------------------------------------------- lookups and test hooks

    public synchronized Account byEmail(String email) {
        String e = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        return users.values().stream().filter(a -> !e.isEmpty() && a.email.equals(e)).findFirst().orElse(null);
    }

    public synchronized Account byToken(String token) {
        return users.values().stream().filter(a -> a.token.equals(token)).findFirst().orElse(null);
    }

    /** Test hook: records a like from one user to another (the app has no call that creates likes). */
    public synchronized Event addLike(int senderId, int receiverId) {
        Event l = new Event();
        l.id = ++likeSeq; l.senderId = senderId; l.receiverId = receiverId;
        likes.add(l);
        return l;
    }

    // ---------------------------------------------------------------- dispatch

    /** Answers one REST call: a Map/List (sent as JSON) or a Text; throws ApiError for an error status. */
    public synchronized Object call(String route, Map<String, String> p, Map<String, Part> files) {
        switch (route) {
            case "register": return register(p);
            case "registerviasocial": return registerViaSocial(p);
            case "handleemaillogin": return emailLogin(p);
            case "handlesociallogin": return socialLogin(p);
            case "forgotpassword": return forgotPassword(p);
            default: break;
        }
        Account me = byToken(p.getOrDefault("token", ""));
        if (!isKnownRoute(route)) throw err(404, "Not found.");
        if (me == null) throw err(401, "Unauthenticated.");
        switch (route) {
            case "updateprofile": return updateProfile(me, p);
            case "deleteprofile": deleteAccount(me); return List.of();
            case "savephoto": return savePhoto(me, files);
            case "saveprofilephoto": me.photo = storeFile(files).url; return new Text(me.photo);
            case "removephoto": return removePhoto(me, p);
            case "matches": return matches(me, p);
            case "userdetails": return userDetails(me, p);
            case "likes": return paginate(events(likes, me), intParam(p, "page", 1), "likes");
            case "views": return paginate(events(views, me), intParam(p, "page", 1), "views");
            case "setlikesviewed": likes.stream().filter(l -> l.receiverId == me.id).forEach(l -> l.viewed = true); return ok();
            case "setviewsviewed": views.stream().filter(v -> v.receiverId == me.id).forEach(v -> v.viewed = true); return ok();
            case "createmessage": return createMessage(me, p);
            case "messagesfromuser": return messagesFromUser(me, p);
            case "topmessagesfromuser": return topMessages(me, p);
            case "messages": return channelList(me, p);
            case "setmessagesviewed": return setMessagesViewed(me, p);
            case "unread_notifications": return unreadNotifications(me);
            case "pushtoken": me.pushToken = required(p, "push_token"); return ok();
            case "subscriptionstatus": return subscription(me);
            case "validatesubscription": return validateSubscription(me, p);
            case "cancelsubscription": return cancelSubscription(me);
            case "answersecretquestion": return answerSecretQuestion(me, p);
            case "reportuser": return reportUser(me, p);
            default: throw err(404, "Not found.");
        }
    }

    private static boolean isKnownRoute(String r) {
        return List.of("updateprofile", "deleteprofile", "savephoto", "saveprofilephoto", "removephoto", "matches",
                "userdetails", "likes", "views", "setlikesviewed", "setviewsviewed", "createmessage", "messagesfromuser",
                "topmessagesfromuser", "messages", "setmessagesviewed", "unread_notifications", "pushtoken",
                "subscriptionstatus", "validatesubscription", "cancelsubscription", "answersecretquestion",
                "reportuser").contains(r);
    }

    // ---------------------------------------------------------------- accounts

    private Object register(Map<String, String> p) {
        String email = checkedEmail(p);
        String password = required(p, "password");
        if (byEmail(email) != null) throw err(409, "The email has already been taken.");
        Account a = new Account();
        applyProfile(a, p);
        a.email = email; a.password = password; a.registrationType = "email";
        return userJson(add(a), true);
    }

    private Object registerViaSocial(Map<String, String> p) {
        String token = required(p, "token"), type = socialType(p);
        if (bySocial(type, token) != null) throw err(409, "This account is already registered.");
        Account a = new Account();
        applyProfile(a, p);
        a.registrationType = type; a.socialToken = token;
        return userJson(add(a), true);
    }

    private Object emailLogin(Map<String, String> p) {
        Account a = byEmail(p.get("email"));
        if (a == null || a.password == null || !a.password.equals(p.get("password")))
            throw err(401, "Invalid e-mail or password.");
        return userJson(a, true);
    }

    private Object socialLogin(Map<String, String> p) {
        Account a = bySocial(socialType(p), required(p, "token"));
        if (a == null) throw err(404, "User not found.");
        return userJson(a, true);
    }

    private Object forgotPassword(Map<String, String> p) {
        boolean known = byEmail(p.get("email")) != null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", known);
        m.put("message", known ? "A password reset e-mail has been sent." : "No account with this e-mail.");
        return m;
    }

    private Object updateProfile(Account me, Map<String, String> p) {
        String email = me.registrationType.equals("email") || p.containsKey("email") && !p.get("email").isBlank()
                ? checkedEmail(p) : me.email;
        Account other = byEmail(email);
        if (other != null && other != me) throw err(409, "The email has already been taken.");
        String password = p.getOrDefault("password", "");
        applyProfile(me, p);
        me.email = email;
        if (!password.isEmpty()) me.password = password;
        if (p.containsKey("description")) me.description = p.get("description");
        return userJson(me, true);
    }

    private Account add(Account a) {
        a.id = ++userSeq;
        a.token = newToken();
        users.put(a.id, a);
        return a;
    }

    private void deleteAccount(Account me) {
        users.remove(me.id);
        likes.removeIf(l -> l.senderId == me.id || l.receiverId == me.id);
        views.removeIf(v -> v.senderId == me.id || v.receiverId == me.id);
        messages.removeIf(m -> m.senderId == me.id || m.receiverId == me.id);
        channels.removeIf(c -> c.user1 == me.id || c.user2 == me.id);
        me.photos.forEach(ph -> files.remove(ph.file));
    }

    /** Validates and sets name, birthday, place, gender and interested_in (all or nothing). */
    private void applyProfile(Account a, Map<String, String> p) {
        String name = required(p, "name"), birthday = required(p, "birthday");
        try {
            LocalDate.parse(birthday, BIRTHDAY);
        } catch (DateTimeParseException e) {
            throw err(422, "The birthday must be a date in the format dd-MM-yyyy.");
        }
        String gender = mOrF(p, "gender"), interestedIn = mOrF(p, "interested_in");
        double lat = doubleParam(p, "latitude"), lon = doubleParam(p, "longitude");
        a.name = name; a.birthday = birthday; a.gender = gender; a.interestedIn = interestedIn;
        a.latitude = lat; a.longitude = lon; a.address = p.getOrDefault("address", "");
    }

    private Account bySocial(String type, String token) {
        return users.values().stream().filter(a -> type.equals(a.registrationType) && token.equals(a.socialToken))
                .findFirst().orElse(null);
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return java.util.HexFormat.of().formatHex(b);
    }

    // ---------------------------------------------------------------- photos

    private Photo storeFile(Map<String, Part> files) {
        Part part = files.get("image");
        if (part == null || part.data().length == 0) throw err(422, "The image field is required.");
        String fn = part.filename() == null ? "" : part.filename().toLowerCase(Locale.ROOT);
        String ct = part.contentType() == null ? "" : part.contentType();
        boolean png = fn.endsWith(".png") || ct.contains("png");
        Photo ph = new Photo();
        ph.file = (++fileSeq) + (png ? ".png" : ".jpg");
        ph.url = baseUrl + "photos/" + ph.file;
        this.files.put(ph.file, new StoredFile(png ? "image/png" : "image/jpeg", part.data()));
        return ph;
    }

    private Object savePhoto(Account me, Map<String, Part> files) {
        Photo ph = storeFile(files);
        ph.id = ++photoSeq;
        ph.position = me.photos.size() + 1;
        me.photos.add(ph);
        return photoJson(ph);
    }

    private Object removePhoto(Account me, Map<String, String> p) {
        int id = intParam(p, "id", -1);
        Photo ph = me.photos.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> err(404, "Photo not found."));
        me.photos.remove(ph);
        files.remove(ph.file);
        return ok();
    }

    // ---------------------------------------------------------------- search, details, likes, views

    private Object matches(Account me, Map<String, String> p) {
        double lat = doubleParam(p, "latitude"), lon = doubleParam(p, "longitude");
        int radius = intParam(p, "radius", 100);
        String gender = p.getOrDefault("interested_in", "").trim();
        String passion = p.getOrDefault("description", "").trim().toLowerCase(Locale.ROOT);
        List<Account> found = users.values().stream()
                .filter(a -> a != me)
                .filter(a -> gender.isEmpty() || gender.equalsIgnoreCase(a.gender))
                .filter(a -> km(lat, lon, a.latitude, a.longitude) <= radius)
                .filter(a -> passion.isEmpty() || a.description.toLowerCase(Locale.ROOT).contains(passion))
                .sorted(Comparator.comparingDouble((Account a) -> km(lat, lon, a.latitude, a.longitude)).thenComparingInt(a -> a.id))
                .collect(Collectors.toList());
        List<Object> data = new ArrayList<>();
        for (Account a : found) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.id);
            m.put("name", a.name);
            m.put("photo", a.photo);
            LocalDate bd = LocalDate.parse(a.birthday, BIRTHDAY);
            m.put("birthday", bd.atStartOfDay().format(DATE_TIME));
            m.put("age", Period.between(bd, LocalDate.now()).getYears());
            m.put("gender", a.gender);
            m.put("description", a.description);
            m.put("distance", Math.round(km(lat, lon, a.latitude, a.longitude) * 10) / 10.0);
            data.add(m);
        }
        return paginate(data, intParam(p, "page", 1), "matches");
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private Object userDetails(Account me, Map<String, String> p) {
        Account other = userParam(p, "user_id");
        if (other != me) {
            guardSecretQuestion(me, other);
            views.removeIf(v -> v.senderId == me.id && v.receiverId == other.id);
            Event v = new Event();
            v.id = ++viewSeq; v.senderId = me.id; v.receiverId = other.id;
            views.add(v);
            long unread = views.stream().filter(x -> x.receiverId == other.id && !x.viewed).count();
            emitter.emit(other.id, "new_view", Map.of("unread_views_count", (int) unread));
        }
        return userJson(other, other == me);
    }

    /** Likes or views received by me, newest first, each with its sender. */
    private List<Object> events(List<Event> list, Account me) {
        List<Object> out = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Event e = list.get(i);
            if (e.receiverId != me.id || !users.containsKey(e.senderId)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", e.id);
            m.put("sender_id", e.senderId);
            m.put("receiver_id", e.receiverId);
            m.put("viewed", e.viewed ? 1 : 0);
            m.put("created_at", e.createdAt.format(DATE_TIME));
            m.put("sender", userJson(users.get(e.senderId), false));
            out.add(m);
        }
        return out;
    }

    // ---------------------------------------------------------------- secret question, reports

    private void guardSecretQuestion(Account me, Account other) {
        if (other.secretQuestion != null && !other.approved.contains(me.id)) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("message", "Answer the secret question of this user first.");
            body.put("secret_question", other.secretQuestion);
            throw new ApiError(403, body);
        }
    }

    private Object answerSecretQuestion(Account me, Map<String, String> p) {
        Account other = userParam(p, "user_id");
        String answer = p.getOrDefault("answer", "").trim();
        if (other.secretQuestion != null && !other.secretAnswer.trim().equalsIgnoreCase(answer))
            throw err(422, "Wrong answer.");
        other.approved.add(me.id);
        return ok();
    }

    private Object reportUser(Account me, Map<String, String> p) {
        Account other = userParam(p, "userId");
        reports.add(new Report(me.id, other.id, p.getOrDefault("message", "")));
        return ok();
    }

    // ---------------------------------------------------------------- messages

    private Channel channel(int a, int b, boolean create) {
        int u1 = Math.min(a, b), u2 = Math.max(a, b);
        for (Channel c : channels) if (c.user1 == u1 && c.user2 == u2) return c;
        if (!create) return null;
        Channel c = new Channel();
        c.id = ++channelSeq; c.user1 = u1; c.user2 = u2;
        channels.add(c);
        return c;
    }

    /** Stores a message (no checks) and emits new_message to the receiver. */
    public synchronized Msg addMessage(int senderId, int receiverId, String text) {
        Channel c = channel(senderId, receiverId, true);
        Msg m = new Msg();
        m.id = ++msgSeq; m.channelId = c.id; m.senderId = senderId; m.receiverId = receiverId; m.text = text;
        messages.add(m);
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("receiver_id", receiverId);
        ev.put("chat_channel_id", c.id);
        ev.put("unread_messages_count", unread(receiverId, -1));
        ev.put("current_chat_unread_messages_count", unread(receiverId, c.id));
        emitter.emit(receiverId, "new_message", ev);
        return m;
    }

    private int unread(int receiverId, int channelId) {
        return (int) messages.stream()
                .filter(m -> m.receiverId == receiverId && !m.viewed && (channelId < 0 || m.channelId == channelId)).count();
    }

    private Object createMessage(Account me, Map<String, String> p) {
        Account other = userParam(p, "receiver_id");
        if (other == me) throw err(422, "You cannot write to yourself.");
        String text = p.getOrDefault("message", "");
        if (text.isBlank()) throw err(422, "The message field is required.");
        guardSecretQuestion(me, other);
        Msg created = addMessage(me.id, other.id, text);
        int last = intParam(p, "last_message_id", 0);
        return messages.stream().filter(m -> m.channelId == created.channelId && m.id > last)
                .map(this::messageJson).collect(Collectors.toList());
    }

    /** Pages of the conversation with user_id, page 1 holding the newest messages (newest first). */
    private Object messagesFromUser(Account me, Map<String, String> p) {
        Account other = userParam(p, "user_id");
        Channel c = channel(me.id, other.id, false);
        List<Object> data = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--)
            if (c != null && messages.get(i).channelId == c.id) data.add(messageJson(messages.get(i)));
        return paginate(data, intParam(p, "page", 1), "messagesfromuser");
    }

    /** Messages of the conversation with user_id newer than last_message_id, oldest first. */
    private Object topMessages(Account me, Map<String, String> p) {
        Account other = userParam(p, "user_id");
        Channel c = channel(me.id, other.id, false);
        int last = intParam(p, "last_message_id", 0);
        return messages.stream().filter(m -> c != null && m.channelId == c.id && m.id > last)
                .map(this::messageJson).collect(Collectors.toList());
    }

    /** My channels that hold a message, the one with the newest message first. */
    private Object channelList(Account me, Map<String, String> p) {
        List<Object> data = new ArrayList<>();
        channels.stream().filter(c -> c.user1 == me.id || c.user2 == me.id)
                .map(c -> Map.entry(c, messages.stream().filter(m -> m.channelId == c.id).reduce((x, y) -> y)))
                .filter(e -> e.getValue().isPresent())
                .sorted(Comparator.comparingInt((Map.Entry<Channel, java.util.Optional<Msg>> e) -> -e.getValue().get().id))
                .forEach(e -> {
                    Channel c = e.getKey();
                    Msg last = e.getValue().get();
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", c.id);
                    m.put("unread_messages_count", unread(me.id, c.id));
                    m.put("user1", messageUser(c.user1));
                    m.put("user2", messageUser(c.user2));
                    Map<String, Object> lm = new LinkedHashMap<>();
                    lm.put("id", last.id);
                    lm.put("sender_Id", last.senderId);
                    lm.put("sender_id", last.senderId);
                    lm.put("receiver_id", last.receiverId);
                    lm.put("created_at", last.createdAt.format(DATE_TIME));
                    lm.put("message", last.text);
                    lm.put("viewed", last.viewed ? 1 : 0);
                    lm.put("chat_channel_id", c.id);
                    m.put("last_message", lm);
                    data.add(m);
                });
        return paginate(data, intParam(p, "page", 1), "messages");
    }

    private Object setMessagesViewed(Account me, Map<String, String> p) {
        int from = intParam(p, "user_id", -1);
        messages.stream().filter(m -> m.senderId == from && m.receiverId == me.id).forEach(m -> m.viewed = true);
        return ok();
    }

    private Object unreadNotifications(Account me) {
        return List.of(
                Map.of("type", "messages", "count", unread(me.id, -1)),
                Map.of("type", "likes", "count", likes.stream().filter(l -> l.receiverId == me.id && !l.viewed).count()),
                Map.of("type", "views", "count", views.stream().filter(v -> v.receiverId == me.id && !v.viewed).count()));
    }

    // ---------------------------------------------------------------- subscription

    private Object subscription(Account me) {
        // A paid package whose end date has passed leaves the account on its trial, as cancelling does.
        if (!TRIAL.equals(me.subscriptionName) && me.subscriptionEnds != null && me.subscriptionEnds.isBefore(LocalDateTime.now())) {
            cancelSubscription(me);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("subscription_name", me.subscriptionName);
        m.put("subscription_ends", me.subscriptionEnds == null ? null : me.subscriptionEnds.format(DATE_TIME));
        return m;
    }

    private Object validateSubscription(Account me, Map<String, String> p) {
        String sku = required(p, "subscription_id"), purchase = required(p, "purchase_token");
        if (!acceptSubscriptions) throw err(402, "The purchase could not be verified.");
        String digits = sku.replaceAll("^(\\d+).*$", "$1");
        int months = digits.matches("\\d+") ? Integer.parseInt(digits) : 1;
        me.subscriptionName = sku;
        me.purchaseToken = purchase;
        me.subscriptionEnds = LocalDateTime.now().plusMonths(months);
        return subscription(me);
    }

    private Object cancelSubscription(Account me) {
        me.subscriptionName = TRIAL;
        me.purchaseToken = null;
        me.subscriptionEnds = me.registeredAt.plusDays(TRIAL_DAYS);
        return ok();
    }

    // ---------------------------------------------------------------- JSON shapes

    private Map<String, Object> userJson(Account a, boolean self) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("name", a.name);
        m.put("email", self ? a.email : "");
        m.put("birthday", a.birthday);
        m.put("latitude", a.latitude);
        m.put("longitude", a.longitude);
        m.put("address", a.address);
        m.put("token", self ? a.token : "");
        m.put("photo", a.photo);
        m.put("gender", a.gender);
        m.put("interested_in", a.interestedIn);
        m.put("registration_type", a.registrationType);
        m.put("description", a.description);
        m.put("photos", a.photos.stream().map(this::photoJson).collect(Collectors.toList()));
        return m;
    }

    private Map<String, Object> photoJson(Photo ph) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ph.id);
        m.put("image", ph.url);
        m.put("position", ph.position);
        m.put("image_thumb", ph.url);
        m.put("full_image", ph.url);
        return m;
    }

    private Map<String, Object> messageUser(int id) {
        Account a = users.get(id);
        if (a == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("name", a.name);
        m.put("photo", a.photo);
        return m;
    }

    private Map<String, Object> messageJson(Msg msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", msg.id);
        m.put("message", msg.text);
        m.put("created_at", msg.createdAt.format(DATE_TIME));
        m.put("sender_id", msg.senderId);
        m.put("receiver_id", msg.receiverId);
        Account sender = users.get(msg.senderId);
        m.put("sender_photo", sender == null || sender.photo == null ? "" : sender.photo);
        m.put("viewed", msg.viewed ? 1 : 0);
        m.put("chat_channel_id", msg.channelId);
        return m;
    }

    /** A Laravel-like page of PER_PAGE items. */
    private Map<String, Object> paginate(List<Object> all, int page, String route) {
        page = Math.max(1, page);
        int from = (page - 1) * PER_PAGE, to = Math.min(all.size(), from + PER_PAGE);
        List<Object> data = from < all.size() ? all.subList(from, to) : List.of();
        String path = baseUrl + route;
        int last = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("current_page", page);
        m.put("data", new ArrayList<>(data));
        m.put("first_page_url", path + "?page=1");
        m.put("from", data.isEmpty() ? null : from + 1);
        m.put("last_page", last);
        m.put("last_page_url", path + "?page=" + last);
        m.put("next_page_url", page < last ? path + "?page=" + (page + 1) : null);
        m.put("path", path);
        m.put("per_page", PER_PAGE);
        m.put("prev_page_url", page > 1 ? path + "?page=" + (page - 1) : null);
        m.put("to", data.isEmpty() ? null : to);
        m.put("total", all.size());
        return m;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        return m;
    }

    static ApiError err(int status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", message);
        return new ApiError(status, m);
    }

    // ---------------------------------------------------------------- parameters

    private static String required(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isBlank()) throw err(422, "The " + key + " field is required.");
        return v;
    }

    private static String checkedEmail(Map<String, String> p) {
        String e = required(p, "email").trim().toLowerCase(Locale.ROOT);
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(422, "The email must be a valid email address.");
        return e;
    }

    private static String mOrF(Map<String, String> p, String key) {
        String v = required(p, key).trim().toLowerCase(Locale.ROOT);
        if (!v.equals("m") && !v.equals("f")) throw err(422, "The " + key + " must be m or f.");
        return v;
    }

    private static String socialType(Map<String, String> p) {
        String t = required(p, "type").trim().toLowerCase(Locale.ROOT);
        if (!t.equals("facebook") && !t.equals("google")) throw err(422, "The type must be facebook or google.");
        return t;
    }

    private static double doubleParam(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(required(p, key).trim());
        } catch (NumberFormatException e) {
            throw err(422, "The " + key + " must be a number.");
        }
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        try {
            return p.containsKey(key) ? Integer.parseInt(p.get(key).trim()) : def;
        } catch (NumberFormatException e) {
            throw err(422, "The " + key + " must be an integer.");
        }
    }

    private Account userParam(Map<String, String> p, String key) {
        Account a = users.get(intParam(p, key, -1));
        if (a == null) throw err(404, "User not found.");
        return a;
    }

    // ---------------------------------------------------------------- seed

    static class Seed {
        List<Map<String, Object>> users = List.of();
        List<Map<String, String>> likes = List.of(), messages = List.of();
    }

    private void loadSeed() {
        Seed seed;
        try (Reader r = new InputStreamReader(Objects.requireNonNull(Store.class.getResourceAsStream("/seed.json")),
                StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(r, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
        for (Map<String, Object> u : seed.users) {
            Account a = new Account();
            a.name = (String) u.get("name");
            a.email = ((String) u.get("email")).toLowerCase(Locale.ROOT);
            a.password = (String) u.get("password");
            a.gender = (String) u.get("gender");
            a.interestedIn = (String) u.get("interested_in");
            a.birthday = (String) u.get("birthday");
            a.latitude = ((Number) u.get("latitude")).doubleValue();
            a.longitude = ((Number) u.get("longitude")).doubleValue();
            a.address = (String) u.get("address");
            a.description = (String) u.getOrDefault("description", "");
            a.secretQuestion = (String) u.get("secret_question");
            a.secretAnswer = (String) u.get("secret_answer");
            a.registrationType = (String) u.getOrDefault("registration_type", "email");
            a.socialToken = (String) u.get("social_token");
            add(a);
            @SuppressWarnings("unchecked")
            List<String> colors = (List<String>) u.getOrDefault("colors", List.of("#9e9e9e"));
            for (String color : colors) {
                Photo ph = storeFile(Map.of("image", new Part("seed.jpg", "image/jpeg", solidJpeg(color))));
                ph.id = ++photoSeq;
                ph.position = a.photos.size() + 1;
                a.photos.add(ph);
                if (a.photo == null) a.photo = ph.url;
            }
        }
        for (Map<String, String> l : seed.likes) addLike(byEmail(l.get("from")).id, byEmail(l.get("to")).id);
        for (Map<String, String> m : seed.messages) addMessage(byEmail(m.get("from")).id, byEmail(m.get("to")).id, m.get("text"));
    }

    /** A small solid-colour JPEG placeholder. */
    static byte[] solidJpeg(String hexColor) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(hexColor.replace("#", ""), 16);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
