/*
 * Stand-in for the RenriVo game server, which can't be had. A small HTTP server on loopback with
 * in-memory state that answers every request the app sends (see ../shared/reference/PROTOCOL.md and
 * the getMap / getUserPlaces requests of GUIDE.md §5) from what it is sent, in the reply forms the
 * client decodes. It encrypts with the app's own AesCipher and derives keys with AppState.hash/salt.
 * It also serves the help page (help.php). Tests and the launcher start it and point
 * AppState.apiHost and AppState.helpHost at getUrl().
 */
package com.renrivo.renrivo.server;

import com.renrivo.renrivo.billing.IabHelper;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    /** ENC(""): the client decrypts every value, and AesCipher refuses to encrypt "" itself. */
    private static final String ENC_EMPTY = "07eb071daf9263ee9a0636329df0c207";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private static final int PER_PAGE = 10, RATING_MAX = 10, FIREWALL_LEVEL_MAX = 5, SKILL_MAX = 10;
    private static final int[] HACK_COST = {0, 5, 10, 8, 4, 25, 15};
    private static final int[] HACK_POINTS = {0, 50, 100, 50, 30, 500, 80};
    private static final String[] PLACE_NAMES = {"Data Center", "Relay Tower", "Server Farm", "Cell Tower", "Exchange Node", "Router Hub"};
    private static final String[] SEED_KINDS = {"", "1", "2", "", "1", "2"};

    static class Account {
        String id, login, email, password, key, kind, referer = "", avatar = "", clanId = "";
        String banTime = "", banReason = "";
        int clanRole;
        boolean banned, elsewhere, isProtected, hasPosition;
        double latitude, longitude;
        long registered, premiumEnd;
        long money = 1000;
        int botnets = 100, firewall = 100, botnetPlus = 0, maxBotnets = 200, maxDistance = 500, maxFirewall = 100;
        int[] levels = {1, 1, 1, 1, 1};   // distance, firewall, botnets, power, memory
        int[] points = new int[7];        // 0: places, 1-6: hacks
        int[] hacks = new int[7];         // successful hacks per kind, 1-6
        int questsDone, questsCancelled;
        List<Quest> quests = new ArrayList<Quest>();

        int capacity() { return maxBotnets + levels[2] * 125 + botnetPlus; }
    }

    static class Place {
        String id, name, kind, ownerId = "", photo = "";
        double latitude, longitude;
        int level = 1, firewall = 100, firewallLevel, botnets;
        long money, producedAt;
        boolean isProtected;

        long maxMoney() { return 500L * level; }
        int maxBotnets() { return 20 * level; }
        int lvlCost() { return 300 * level; }
        int firewallCost() { return (100 - Math.min(100, firewall)) * 2 * level; }
        int upFirewallCost() { return firewallLevel >= FIREWALL_LEVEL_MAX ? 0 : 250 * (firewallLevel + 1) * level; }
    }

    static class Message {
        String id, fromId, toId, text, dateAdd, dateShow = "";
    }

    static class Quest {
        String id, type;
        int count, countDone, prize;
        long added, started, ended, duration;
    }

    static class Clan {
        String id, name, shortName, text = "";
        Set<String> invited = new HashSet<String>();
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Account> accounts = new ArrayList<Account>();
    private final List<Place> places = new ArrayList<Place>();
    private final List<Message> messages = new ArrayList<Message>();
    private final List<Clan> clans = new ArrayList<Clan>();
    private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    private final Set<String> paidSmsCodes = new HashSet<String>();
    private final Set<String> usedPurchases = new HashSet<String>();
    private final Random random = new Random(7);
    private int nextPlaceId = 1, nextMessageId = 1, nextQuestId = 1, nextClanId = 1, avatarCount;
    private String requiredVersion;
    private boolean nextRegisterBadImei;
    private Double hitChance;
    private long clockOffset;

    /** Starts the server on 127.0.0.1 at a free port. */
    public GameServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "game-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", exchange -> handle(exchange));
        http.start();
    }

    public static GameServer start() throws IOException {
        return new GameServer();
    }

    /** "http://127.0.0.1:<port>/": the value for AppState.apiHost; also the server's adress. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- test hooks: state a test must set that the client can't create ----

    /** The next register is refused with bad_imei (the client sends no IMEI to check). */
    public synchronized void failNextRegisterWithBadImei() { nextRegisterBadImei = true; }

    /** Logins that send another version (or none) get bad_version; null accepts any version. */
    public synchronized void setRequiredVersion(String version) { requiredVersion = version; }

    public synchronized void ban(String login, String banTime, String banReason) {
        Account a = account(login);
        a.banned = true;
        a.banTime = banTime;
        a.banReason = banReason;
    }

    /** Marks the account as playing on another device: its login gets error_else_player. */
    public synchronized void setPlayingElsewhere(String login, boolean elsewhere) { account(login).elsewhere = elsewhere; }

    public synchronized String accountId(String login) { return account(login).id; }

    public synchronized void setMoney(String login, long money) { account(login).money = money; }

    public synchronized void setBotnets(String login, int botnets) { account(login).botnets = botnets; }

    /** Puts a player on the map, as his own getMap would. */
    public synchronized void setPosition(String login, double latitude, double longitude) {
        Account a = account(login);
        a.latitude = latitude;
        a.longitude = longitude;
        a.hasPosition = true;
    }

    /** Adds a place of the given kind ("", "1", "2"), owned by ownerLogin (null: unowned); returns its id. */
    public synchronized String addPlace(double latitude, double longitude, String kind, String ownerLogin) {
        Place p = newPlace(latitude, longitude, kind == null ? "" : kind, 1);
        if (ownerLogin != null) p.ownerId = account(ownerLogin).id;
        return p.id;
    }

    /** Hacks of a protected place or player are refused with error_security. */
    public synchronized void setPlaceProtected(String placeId, boolean isProtected) { place(placeId).isProtected = isProtected; }

    public synchronized void setPlayerProtected(String login, boolean isProtected) { account(login).isProtected = isProtected; }

    /** The chance that a hack hits: 1.0 always, 0.0 never; null returns to the default (power vs firewall, seeded). */
    public synchronized void setHitChance(Double chance) { hitChance = chance; }

    /** Creates a clan led by leaderLogin (clan role 4) with the given members (role 1); returns its id. */
    public synchronized String createClan(String name, String shortName, String leaderLogin, String... memberLogins) {
        Clan c = new Clan();
        c.id = "" + nextClanId++;
        c.name = name;
        c.shortName = shortName;
        clans.add(c);
        Account leader = account(leaderLogin);
        leader.clanId = c.id;
        leader.clanRole = 4;
        for (String login : memberLogins) {
            Account m = account(login);
            m.clanId = c.id;
            m.clanRole = 1;
        }
        return c.id;
    }

    /** An SMS code that getPremiumSMS accepts once. */
    public synchronized void addPaidSmsCode(String code) { paidSmsCodes.add(code); }

    /** Moves the server's clock on (place production, quest time, premium). */
    public synchronized void advanceClock(long millis) { clockOffset += millis; }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int avatarAt = path.indexOf("/avatars/");
            if (avatarAt >= 0) {
                byte[] image;
                synchronized (this) {
                    image = avatars.get(path.substring(avatarAt + "/avatars/".length()));
                }
                send(exchange, image == null ? 404 : 200, image == null ? "not found".getBytes(UTF8) : image);
                return;
            }
            if (path.endsWith("/help.php")) {
                String lang = parseForm(exchange.getRequestURI().getRawQuery()).get("lang");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                send(exchange, 200, ("<html><head><title>RenriVo help</title></head><body><h1>RenriVo help</h1>"
                        + "<p>Language: " + lang + "</p></body></html>").getBytes(UTF8));
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            if ("servers".equals(parseForm(exchange.getRequestURI().getRawQuery()).get("t"))) {
                send(exchange, 200, serverList().toString().getBytes(UTF8));
                return;
            }
            Map<String, String> raw = new HashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, boundary(contentType), raw, files);
            } else {
                raw.putAll(parseForm(new String(body, UTF8)));
            }
            Map<String, String> params = new HashMap<String, String>();
            for (Map.Entry<String, String> e : raw.entrySet()) {
                String value = dec(e.getValue());
                if (value != null) params.put(e.getKey(), value);
            }
            String reply;
            synchronized (this) {
                reply = dispatch(params, files);
            }
            send(exchange, 200, reply.getBytes(UTF8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 200, enc("error").getBytes(UTF8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject serverList() throws Exception {
        JSONObject server = obj("id", "1", "name", "Loopback", "adress", getUrl(),
                "run_file", getUrl() + "api/run.php", "info_file", getUrl() + "api/info.php");
        return wrap(obj("count", 1, "server0", server));
    }

    private String dispatch(Map<String, String> p, Map<String, byte[]> files) throws Exception {
        String type = p.get("type");
        if ("register".equals(type)) return register(p);
        if ("login".equals(type)) return login(p);
        Account me = byKey(p.get("private_key"));
        if (type == null) return enc("bad_type");
        if (me == null) return enc("set_password".equals(type) ? "error_old" : "bad_logged");
        switch (type) {
            case "sendMsg": return sendMsg(me, p);
            case "getMsg": return getMsg(me, p);
            case "getUsersMsg": return getUsersMsg(me);
            case "searchUsers": return searchUsers(me, p);
            case "place_rename": return placeRename(me, p);
            case "place_action_new": return placeAction(me, p);
            case "getPlaceInfo_new": return placeInfoNew(me, p);
            case "getRank_new": return rank(me, p);
            case "sendInviteToClan": return invite(me, p);
            case "getPremiumSMS": return premiumSms(me, p);
            case "getPremiumGP": return premiumGp(me, p);
            case "inHackMode": return hexUrlText(target(me, p) != null ? "success" : "no_target");
            case "doHacking": return doHacking(me, p);
            case "getPlaceInfo": return hackPlaceInfo(p);
            case "getPlayerInfo": return hackPlayerInfo(p);
            case "player_stats": return hexUrlJson(wrap(stats(me)));
            case "set_password": return setPassword(me, p);
            case "avatar": return uploadAvatar(me, files);
            case "getQuests": return quests(me, p);
            case "getMap": return map(me, p);
            case "getUserPlaces": return userPlaces(me);
            default: return enc("bad_type");
        }
    }

    // ---- accounts ----

    private String register(Map<String, String> p) throws Exception {
        if (nextRegisterBadImei) {
            nextRegisterBadImei = false;
            return jFields("response", "bad_imei");
        }
        String email = nz(p.get("email")).trim();
        String login = nz(p.get("login")).replaceAll("\\s+", "");
        String password = nz(p.get("password"));
        String referer = nz(p.get("referer"));
        int at = email.indexOf('@');
        if (email.length() < 4 || email.length() > 100 || at <= 0 || at == email.length() - 1) return jFields("response", "bad_email");
        if (login.length() < 3 || login.length() > 100 || !login.matches("[\\p{L}\\p{N}_.\\-]+")) return jFields("response", "bad_login");
        // blanks do not count towards the 6 characters the client checks for
        if (password.trim().length() < 6 || password.length() > 255) return jFields("response", "bad_password");
        if (byLogin(login) != null) return jFields("response", "isset_login");
        for (Account a : accounts) if (a.email.equalsIgnoreCase(email)) return jFields("response", "isset_email");
        if (!referer.isEmpty() && byLogin(referer) == null) return jFields("response", "bad_referer");

        Account a = new Account();
        a.id = "" + (accounts.size() + 1);
        a.login = login;
        a.email = email;
        a.password = password;
        a.key = p.containsKey("private_key") ? p.get("private_key") : keyFor(login, password);
        a.kind = accounts.size() % 2 == 0 ? "1" : "2";
        a.referer = referer;
        a.registered = now();
        seedQuests(a);
        accounts.add(a);
        return jFields("response", "success_register");
    }

    private String login(Map<String, String> p) throws Exception {
        if (requiredVersion != null && !requiredVersion.equals(p.get("version"))) return jFields("response", "bad_version");
        Account a = byKey(p.get("private_key"));
        if (a == null) return jFields("response", "bad_logged");
        if (a.banned) return jFields("response", "banned", "ban_time", a.banTime, "ban_reason", a.banReason);
        if (a.elsewhere) return jFields("response", "error_else_player");
        boolean vip = a.premiumEnd > now();
        return jFields("response", "login_success", "vip", vip ? "1" : "0",
                "vip_date_end", vip ? day(a.premiumEnd) : "", "avatar", a.avatar);
    }

    private String setPassword(Account me, Map<String, String> p) {
        String pass1 = p.get("pass1");
        // error_old is the only refusal the client knows; any other reply becomes its key
        if (!me.password.equals(p.get("old")) || pass1 == null || pass1.length() < 6 || pass1.length() > 255
                || (p.containsKey("pass2") && !pass1.equals(p.get("pass2")))) {
            return enc("error_old");
        }
        me.password = pass1;
        me.key = keyFor(me.login, pass1);
        return enc(me.key);
    }

    private String uploadAvatar(Account me, Map<String, byte[]> files) {
        byte[] image = files.get("uploaded_file");
        if (image == null || image.length == 0) return enc("error");
        boolean jpeg = image.length > 1 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8;
        String name = me.id + "_" + (++avatarCount) + (jpeg ? ".jpg" : ".png");
        avatars.put(name, image);
        me.avatar = name;
        return enc("ok");
    }

    private static String keyFor(String login, String password) {
        return AppState.hash(login.toLowerCase() + AppState.hash(AppState.hash(password)) + AppState.salt);
    }

    // ---- messages ----

    private String sendMsg(Account me, Map<String, String> p) {
        Account to = byId(p.get("to_id"));
        String text = p.get("text");
        if (to == null || text == null) return enc("error");
        Message m = new Message();
        m.id = "" + nextMessageId++;
        m.fromId = me.id;
        m.toId = to.id;
        m.text = text;
        m.dateAdd = date(now());
        messages.add(m);
        return enc("ok");
    }

    private String getMsg(Account me, Map<String, String> p) throws Exception {
        String other = nz(p.get("id"));
        JSONObject r = new JSONObject();
        List<Message> read = new ArrayList<Message>();
        int n = 0;
        for (int i = messages.size() - 1; i >= 0 && n < 50; i--) {
            Message m = messages.get(i);
            boolean mine = m.fromId.equals(me.id) && m.toId.equals(other);
            boolean theirs = m.fromId.equals(other) && m.toId.equals(me.id);
            if (!mine && !theirs) continue;
            r.put("msg" + n++, obj("id", m.id, "from_id", m.fromId, "msg", m.text, "date_add", m.dateAdd, "date_show", m.dateShow));
            if (theirs && m.dateShow.isEmpty()) read.add(m);
        }
        r.put("count_msgs", "" + n);
        for (Message m : read) m.dateShow = date(now());
        return hexJson(wrap(r));
    }

    private String getUsersMsg(Account me) throws Exception {
        JSONObject r = new JSONObject();
        Set<String> seen = new HashSet<String>();
        int n = 0;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (!m.fromId.equals(me.id) && !m.toId.equals(me.id)) continue;
            Account partner = byId(m.fromId.equals(me.id) ? m.toId : m.fromId);
            if (partner == null || !seen.add(partner.id)) continue;
            r.put("msg" + n++, obj("id", partner.id, "login", partner.login, "avatar", partner.avatar, "msg", m.text,
                    "date_add", m.dateAdd, "date_show", m.dateShow, "from_id", m.fromId));
        }
        r.put("count_msgs", "" + n);
        return hexJson(wrap(r));
    }

    private String searchUsers(Account me, Map<String, String> p) throws Exception {
        String search = nz(p.get("login")).toLowerCase();
        JSONObject r = new JSONObject();
        int n = 0;
        for (Account a : accounts) {
            if (a == me || !a.login.toLowerCase().contains(search) || n >= 50) continue;
            r.put("user" + n++, obj("id", a.id, "login", a.login, "avatar", a.avatar));
        }
        r.put("count_users", "" + n);
        return hexUrlJson(wrap(r));
    }

    // ---- places ----

    private Place newPlace(double latitude, double longitude, String kind, int level) {
        Place p = new Place();
        p.id = "" + nextPlaceId++;
        p.name = PLACE_NAMES[(nextPlaceId - 2) % PLACE_NAMES.length] + " " + p.id;
        p.kind = kind;
        p.latitude = latitude;
        p.longitude = longitude;
        p.level = level;
        p.money = 100L * level;
        p.botnets = 5 * level;
        p.producedAt = now();
        places.add(p);
        return p;
    }

    /** Money and botnets grow each minute with the level, up to the place's maximum. */
    private void produce(Place p) {
        long minutes = (now() - p.producedAt) / MINUTE;
        if (minutes <= 0) return;
        p.money = Math.min(p.maxMoney(), p.money + minutes * 10 * p.level);
        p.botnets = (int) Math.min(p.maxBotnets(), p.botnets + minutes * p.level);
        p.producedAt += minutes * MINUTE;
    }

    private String placeRename(Account me, Map<String, String> p) {
        Place place = byPlaceId(p.get("place_id"));
        if (place == null || !me.id.equals(place.ownerId)) return enc("not_owner");
        String name = nz(p.get("name")).trim();
        if (name.length() < 3 || name.length() > 20) return enc("bad_name");
        place.name = name;
        return enc("ok");
    }

    private String placeAction(Account me, Map<String, String> p) throws Exception {
        Place place = byPlaceId(p.get("place_id"));
        String status;
        if (place == null) status = "no_place";
        else if (!me.id.equals(place.ownerId)) status = "not_owner";
        else {
            produce(place);
            status = act(me, place, nz(p.get("action")));
        }
        return hexJson(wrap(obj("status", status, "stats", stats(me))));
    }

    private String act(Account me, Place place, String action) {
        switch (action) {
            case "1":
                if (place.level >= RATING_MAX) return "max";
                if (!pay(me, place.lvlCost())) return "money";
                place.level++;
                me.points[0] += 100;
                return "success";
            case "2":
                if (place.firewall >= 100) return "full";
                if (!pay(me, place.firewallCost())) return "money";
                place.firewall = 100;
                return "success";
            case "3":
                me.money += place.money;
                progress(me, "5", place.money);
                place.money = 0;
                return "success";
            case "4":
                int moved = Math.min(place.botnets, Math.max(0, me.capacity() - me.botnets));
                me.botnets += moved;
                place.botnets -= moved;
                progress(me, "1", moved);
                return "success";
            case "6":
                if (place.upFirewallCost() <= 0) return "max";
                if (!pay(me, place.upFirewallCost())) return "money";
                place.firewallLevel++;
                return "success";
            default:
                return "bad_action";
        }
    }

    private static boolean pay(Account me, long cost) {
        if (me.money < cost) return false;
        me.money -= cost;
        return true;
    }

    private String placeInfoNew(Account me, Map<String, String> p) throws Exception {
        Place place = byPlaceId(p.get("place_id"));
        if (place == null) return hexJson(wrap(obj("status", "no_place", "stats", stats(me))));
        produce(place);
        JSONObject s = obj("rating", place.level, "money", place.money, "botnets", place.botnets,
                "max_money", place.maxMoney(), "max_botnets", place.maxBotnets(), "firewall", place.firewall,
                "lvl_cost", place.lvlCost(), "firewall_cost", place.firewallCost(), "rating_max", RATING_MAX,
                "up_firewall_cost", place.upFirewallCost(), "place_id", me.id.equals(place.ownerId) ? "by_user" : place.id,
                "name", place.name, "latitude", place.latitude, "longitude", place.longitude);
        return hexJson(wrap(obj("status", "success", "place_stats", s, "stats", stats(me))));
    }

    private JSONObject placeJson(Place p) throws Exception {
        Account owner = byId(p.ownerId);
        return obj("id", p.id, "name", p.name, "owner_id", p.ownerId, "owner_login", owner == null ? "" : owner.login,
                "owner_avatar", owner == null ? "" : owner.avatar, "kind", p.kind, "photo", p.photo,
                "latitude", p.latitude, "longitude", p.longitude);
    }

    private String map(Account me, Map<String, String> p) throws Exception {
        Double latitude = number(p.get("latitude")), longitude = number(p.get("longitude"));
        if (latitude != null && longitude != null) {
            me.latitude = latitude;
            me.longitude = longitude;
            me.hasPosition = true;
        }
        final double lat = me.latitude, lng = me.longitude;
        if (me.hasPosition) {
            boolean near = false;
            for (Place place : places) near |= distance(lat, lng, place.latitude, place.longitude) < 1000;
            if (!near) {
                for (int k = 0; k < 6; k++) {
                    double d = 150 + 60 * k, angle = Math.toRadians(60 * k + 15);
                    newPlace(lat + d * Math.cos(angle) / 111320.0,
                            lng + d * Math.sin(angle) / (111320.0 * Math.max(0.01, Math.cos(Math.toRadians(lat)))),
                            SEED_KINDS[k], 1 + k % 3);
                }
            }
        }
        Double parsedCount = number(p.get("count"));
        int count = parsedCount == null ? AppState.maxPoints : Math.max(0, parsedCount.intValue());

        List<Place> nearPlaces = new ArrayList<Place>(places);
        Collections.sort(nearPlaces, new Comparator<Place>() {
            public int compare(Place a, Place b) {
                return Double.compare(distance(lat, lng, a.latitude, a.longitude), distance(lat, lng, b.latitude, b.longitude));
            }
        });
        List<Account> nearPlayers = new ArrayList<Account>();
        for (Account a : accounts) if (a.hasPosition) nearPlayers.add(a);
        Collections.sort(nearPlayers, new Comparator<Account>() {
            public int compare(Account a, Account b) {
                return Double.compare(distance(lat, lng, a.latitude, a.longitude), distance(lat, lng, b.latitude, b.longitude));
            }
        });

        JSONObject r = new JSONObject();
        r.put("user", obj("id", me.id, "login", me.login, "email", me.email, "clan_id", me.clanId,
                "clan_role", "" + me.clanRole, "kind", me.kind));
        r.put("stats", stats(me));
        int n = Math.min(count, nearPlaces.size());
        for (int i = 0; i < n; i++) r.put("place" + i, placeJson(nearPlaces.get(i)));
        r.put("count_places", "" + n);
        int m = Math.min(count, nearPlayers.size());
        for (int i = 0; i < m; i++) {
            Account a = nearPlayers.get(i);
            r.put("player" + i, obj("id", a.id, "login", a.login, "avatar", a.avatar, "latitude", a.latitude, "longitude", a.longitude));
        }
        r.put("count_players", "" + m);
        return hexJson(wrap(r));
    }

    private String userPlaces(Account me) throws Exception {
        JSONObject r = new JSONObject();
        int n = 0;
        for (Place p : places) if (me.id.equals(p.ownerId)) r.put("place" + n++, placeJson(p));
        r.put("count_places", "" + n);
        return hexJson(wrap(r));
    }

    // ---- hacking ----

    /** The hack target of a request: another player, or a place the player does not own. */
    private Object target(Account me, Map<String, String> p) {
        if (p.containsKey("player_id")) {
            Account a = byId(p.get("player_id"));
            return a == null || a == me ? null : a;
        }
        Place place = byPlaceId(p.get("place_id"));
        return place == null || me.id.equals(place.ownerId) ? null : place;
    }

    private String hackPlaceInfo(Map<String, String> p) throws Exception {
        Place place = byPlaceId(p.get("place_id"));
        if (place == null) return hexUrlText("no_place");
        produce(place);
        return hexUrlJson(wrap(obj("money", "" + place.money, "firewall", "" + place.firewall, "rating", place.level)));
    }

    private String hackPlayerInfo(Map<String, String> p) throws Exception {
        Account a = byId(p.get("player_id"));
        if (a == null) return hexUrlText("no_player");
        return hexUrlJson(wrap(obj("firewall", "" + a.firewall, "rating", playerRating(a))));
    }

    private String doHacking(Account me, Map<String, String> p) throws Exception {
        int hack = (int) orZero(number(p.get("hack")));
        Object target = target(me, p);
        Account player = target instanceof Account ? (Account) target : null;
        Place place = target instanceof Place ? (Place) target : null;
        JSONObject r = new JSONObject();
        if (hack < 1 || hack > 6 || target == null || (hack == 5 && place == null)) {
            r.put("status", "error_no_hack");
        } else if (me.botnets < HACK_COST[hack]) {
            r.put("status", "error_botnets");
        } else if (player != null ? player.isProtected : place.isProtected) {
            r.put("status", "error_security");
        } else {
            me.botnets -= HACK_COST[hack];
            r.put("status", "success");
            if (place != null) produce(place);
            int targetFirewall = player != null ? player.firewall : place.firewall;
            if (hack == 5 && place.firewall > 0) {
                r.put("error", "firewall");
            } else if (!hits(me, targetFirewall)) {
                r.put("error", "chance");
            } else {
                r.put("error", "");
                hit(me, hack, player, place, r);
                me.hacks[hack]++;
                me.points[hack] += HACK_POINTS[hack];
                if (place != null && place.kind.isEmpty()) progress(me, "2", 1);
                if (player != null) progress(me, "3", 1);
            }
        }
        return hexUrlJson(wrap(r));
    }

    private boolean hits(Account me, int targetFirewall) {
        double chance = hitChance != null ? hitChance
                : Math.max(0.1, Math.min(0.95, 0.6 + 0.05 * me.levels[3] - targetFirewall / 500.0));
        return random.nextDouble() < chance;
    }

    /** The effect of a hack that hit; its reply keys go into r. */
    private void hit(Account me, int hack, Account player, Place place, JSONObject r) throws Exception {
        int power = me.levels[3];
        Account owner = player != null ? player : byId(place.ownerId);
        switch (hack) {
            case 1: {
                int shield = 1 + (player != null ? player.levels[1] : place.firewallLevel);
                int firewall = player != null ? player.firewall : place.firewall;
                int damage = Math.min(firewall, Math.max(1, (20 + 5 * power) / shield));
                firewall -= damage;
                if (player != null) player.firewall = firewall; else place.firewall = firewall;
                r.put("firewall", "" + firewall).put("damage", "" + damage);
                break;
            }
            case 2: {
                int botnets = player != null ? player.botnets : place.botnets;
                int damage = Math.min(botnets, 10 + 5 * power);
                if (player != null) player.botnets -= damage; else place.botnets -= damage;
                r.put("damage", "" + damage).put("rest", "" + (botnets - damage));
                break;
            }
            case 3: {
                long money = Math.min(player != null ? player.money : place.money, 100 + 50 * power);
                if (player != null) player.money -= money; else place.money -= money;
                me.money += money;
                progress(me, "5", money);
                r.put("money", "" + money);
                break;
            }
            case 4: {
                long limit = 30 + 20 * power;
                long money = Math.min(owner != null ? owner.money : place.money, limit);
                if (owner != null) owner.money -= money; else place.money -= money;
                me.money += money;
                progress(me, "5", money);
                r.put("money", "" + money);
                break;
            }
            case 5:
                place.ownerId = me.id;
                progress(me, "6", 1);
                break;
            default: {
                int skill = -1;
                for (int i = 0; owner != null && i < 5; i++) {
                    if (owner.levels[i] > 0 && (skill < 0 || owner.levels[i] > owner.levels[skill])) skill = i;
                }
                if (skill >= 0) owner.levels[skill]--;
                progress(me, "4", 1);
                r.put("skill", "status_use_skill_" + (skill >= 0 ? skill + 1 : 6)).put("count", skill >= 0 ? "1" : "0");
            }
        }
    }

    private static int playerRating(Account a) {
        int sum = 0;
        for (int level : a.levels) sum += level;
        return Math.min(100, sum * 2);
    }

    // ---- stats, quests, rank, premium ----

    private JSONObject stats(Account a) throws Exception {
        String[] levelNames = {"distance", "firewall", "botnets", "power", "memory"};
        JSONObject s = obj("botnet_plus", "" + a.botnetPlus, "botnets", "" + a.botnets, "firewall", "" + a.firewall,
                "money", "" + a.money, "max_botnets", "" + a.maxBotnets, "max_distance", "" + a.maxDistance,
                "max_firewall", "" + a.maxFirewall, "isvip", a.premiumEnd > now() ? "1" : "0");
        for (int i = 0; i < 5; i++) {
            s.put(levelNames[i] + "_level", "" + a.levels[i]);
            s.put("max_" + levelNames[i] + "_level", "" + SKILL_MAX);
            s.put(levelNames[i] + "_level_cost", "" + 100 * (a.levels[i] + 1));
        }
        for (int i = 1; i <= 6; i++) s.put("hack" + i + "_cost", "" + HACK_COST[i]);
        return s;
    }

    private void seedQuests(Account a) {
        int[][] seeds = {{1, 50, 300, 24}, {2, 3, 500, 24}, {3, 3, 500, 24}, {4, 2, 400, 48}, {5, 1000, 600, 48}, {6, 1, 1000, 72}};
        for (int[] seed : seeds) {
            Quest q = new Quest();
            q.id = "" + nextQuestId++;
            q.type = "" + seed[0];
            q.count = seed[1];
            q.prize = seed[2];
            q.duration = seed[3] * HOUR;
            q.added = now();
            a.quests.add(q);
        }
    }

    /** Counts progress on the player's accepted quests of a type; a quest that reaches its count is done and paid. */
    private void progress(Account a, String type, long amount) {
        expireQuests(a);
        for (Quest q : a.quests) {
            if (!q.type.equals(type) || q.started == 0 || q.ended != 0 || amount <= 0) continue;
            q.countDone = (int) Math.min(q.count, q.countDone + amount);
            if (q.countDone >= q.count) {
                q.ended = now();
                a.money += q.prize;
                a.questsDone++;
            }
        }
    }

    /** An accepted quest whose time ran out is cancelled and can be started again. */
    private void expireQuests(Account a) {
        for (Quest q : a.quests) {
            if (q.started != 0 && q.ended == 0 && now() > q.started + q.duration) {
                q.started = 0;
                q.countDone = 0;
                a.questsCancelled++;
            }
        }
    }

    private String quests(Account me, Map<String, String> p) throws Exception {
        expireQuests(me);
        String start = p.get("id_quest");
        for (Quest q : me.quests) if (q.id.equals(start) && q.started == 0 && q.ended == 0) q.started = now();
        JSONObject r = new JSONObject();
        r.put("count_quests", "" + me.quests.size());
        for (int i = 0; i < me.quests.size(); i++) {
            Quest q = me.quests.get(i);
            boolean running = q.started != 0 && q.ended == 0;
            r.put("quest" + i, obj("id", q.id, "type", q.type, "count", "" + q.count, "count_done", "" + q.countDone,
                    "date_add", date(q.added), "date_start", q.started == 0 ? "" : date(q.started),
                    "date_end", q.ended == 0 ? "" : date(q.ended), "done", q.ended == 0 ? "0" : "1", "add_info", "",
                    "time_end", q.started == 0 ? "" : date(q.started + q.duration), "prize", "" + q.prize,
                    "formated_time", duration(q.duration),
                    "formated_time_to_end", running ? duration(q.started + q.duration - now()) : ""));
        }
        return hexUrlJson(wrap(r));
    }

    private int allPoints(Account a) {
        int sum = 0;
        for (int v : a.points) sum += v;
        return sum;
    }

    /** Rank points: points earned by hacks and place upgrades, plus 10 per level of each owned place. */
    private int rankPoints(Account a) {
        int sum = allPoints(a);
        for (Place p : places) if (a.id.equals(p.ownerId)) sum += 10 * p.level;
        return sum;
    }

    private List<Account> rankedAccounts() {
        final Map<Account, Integer> points = new HashMap<Account, Integer>();
        for (Account a : accounts) points.put(a, rankPoints(a));
        List<Account> ranked = new ArrayList<Account>(accounts);
        Collections.sort(ranked, new Comparator<Account>() {
            public int compare(Account a, Account b) {
                int byPoints = points.get(b) - points.get(a);
                return byPoints != 0 ? byPoints : Integer.parseInt(a.id) - Integer.parseInt(b.id);
            }
        });
        return ranked;
    }

    private List<Account> members(Clan c) {
        List<Account> list = new ArrayList<Account>();
        for (Account a : accounts) if (a.clanId.equals(c.id)) list.add(a);
        return list;
    }

    private int clanPoints(Clan c) {
        int sum = 0;
        for (Account a : members(c)) sum += rankPoints(a);
        return sum;
    }

    /** The profile keys of a player, as the ranking and the own-stats tab read them. */
    private JSONObject profile(Account a, int rank) throws Exception {
        Clan clan = byClanId(a.clanId);
        JSONObject o = obj("id", a.id, "login", a.login, "rank_points", "" + rankPoints(a), "avatar", a.avatar,
                "id_clan", a.clanId, "clan_name", clan == null ? "" : clan.name,
                "clan_short_name", clan == null ? "" : clan.shortName, "rank", "" + rank,
                "play_time", duration(now() - a.registered), "dron_usages", "0", "all_points", "" + allPoints(a),
                "quests_done", "" + a.questsDone, "quests_cancelled", "" + a.questsCancelled);
        int allHacks = 0;
        for (int i = 0; i <= 6; i++) o.put("points_" + i, "" + a.points[i]);
        for (int i = 1; i <= 6; i++) {
            o.put("hacks_" + i, "" + a.hacks[i]);
            allHacks += a.hacks[i];
        }
        o.put("all_hacks", "" + allHacks);
        return o;
    }

    private String rank(Account me, Map<String, String> p) throws Exception {
        String typ = nz(p.get("typ"));
        String search = nz(p.get("search")).toLowerCase();
        int page = (int) orZero(number(p.get("page")));
        List<Account> ranked = rankedAccounts();
        int myRank = ranked.indexOf(me) + 1;
        JSONObject r;
        if (typ.equals("2")) {
            r = profile(me, myRank);
            int referrers = 0;
            for (Account a : accounts) if (a.referer.equalsIgnoreCase(me.login)) referrers++;
            r.put("refferers", "" + referrers);
            r.put("user_login", me.login).put("user_points", "" + rankPoints(me)).put("user_rank", "" + myRank);
        } else if (typ.equals("1")) {
            final Map<Clan, Integer> points = new HashMap<Clan, Integer>();
            for (Clan c : clans) points.put(c, clanPoints(c));
            List<Clan> rankedClans = new ArrayList<Clan>(clans);
            Collections.sort(rankedClans, new Comparator<Clan>() {
                public int compare(Clan a, Clan b) { return points.get(b) - points.get(a); }
            });
            List<Clan> found = new ArrayList<Clan>();
            for (Clan c : rankedClans) {
                if (c.name.toLowerCase().contains(search) || c.shortName.toLowerCase().contains(search)) found.add(c);
            }
            Clan own = byClanId(me.clanId);
            r = obj("clan_name", own == null ? "" : own.name, "clan_short_name", own == null ? "" : own.shortName,
                    "clan_points", own == null ? "" : "" + points.get(own),
                    "clan_rank", own == null ? "" : "" + (rankedClans.indexOf(own) + 1));
            int pages = pages(found.size()), first = (clampPage(page, pages) - 1) * PER_PAGE, n = 0;
            for (int i = first; i < Math.min(found.size(), first + PER_PAGE); i++) {
                Clan c = found.get(i);
                int memberCount = members(c).size();
                r.put("clan" + n++, obj("id", c.id, "name", c.name, "short_name", c.shortName,
                        "rank_points", "" + points.get(c), "rank", "" + (rankedClans.indexOf(c) + 1),
                        "cntmem", "" + memberCount, "ratio", "" + (memberCount == 0 ? 0 : points.get(c) / memberCount),
                        "text_out", c.text));
            }
            r.put("count_clans", "" + n).put("pages", pages).put("max_on_page", PER_PAGE);
        } else {
            List<Account> found = new ArrayList<Account>();
            for (Account a : ranked) if (a.login.toLowerCase().contains(search)) found.add(a);
            r = obj("user_login", me.login, "user_points", "" + rankPoints(me), "user_rank", "" + myRank);
            int pages = pages(found.size()), first = (clampPage(page, pages) - 1) * PER_PAGE, n = 0;
            for (int i = first; i < Math.min(found.size(), first + PER_PAGE); i++) {
                Account a = found.get(i);
                r.put("user" + n++, profile(a, ranked.indexOf(a) + 1));
            }
            r.put("count_users", "" + n).put("pages", pages).put("max_on_page", PER_PAGE);
        }
        return hexJson(wrap(r));
    }

    private static int pages(int rows) { return Math.max(1, (rows + PER_PAGE - 1) / PER_PAGE); }

    private static int clampPage(int page, int pages) { return Math.max(1, Math.min(pages, page)); }

    private String invite(Account me, Map<String, String> p) {
        Clan clan = byClanId(me.clanId);
        Account invited = byId(p.get("id_player"));
        if (clan == null || me.clanRole < 4 || invited == null || !invited.clanId.isEmpty()) return hexUrlText("error");
        return hexUrlText(clan.invited.add(invited.id) ? "success" : "invited");
    }

    private String premiumSms(Account me, Map<String, String> p) throws Exception {
        String code = p.get("code");
        if (code == null || !paidSmsCodes.remove(code)) return hexUrlJson(wrap(obj("status", "bad_sms")));
        return hexUrlJson(wrap(obj("status", "success", "date", addPremium(me, 30))));
    }

    private String premiumGp(Account me, Map<String, String> p) throws Exception {
        String data = p.get("purchase_data");
        if (data == null || usedPurchases.contains(data) || !IabHelper.isPaidPurchase(data)) {
            return hexUrlJson(wrap(obj("status", "bad_purchase")));
        }
        usedPurchases.add(data);
        Matcher days = Pattern.compile("premium(\\d+)$").matcher(nz(p.get("productId")));
        return hexUrlJson(wrap(obj("status", "success", "date", addPremium(me, days.find() ? Integer.parseInt(days.group(1)) : 30))));
    }

    /** Extends the premium time (from its end if it is still running) and answers the new end date. */
    private String addPremium(Account a, int days) {
        a.premiumEnd = Math.max(now(), a.premiumEnd) + days * DAY;
        return day(a.premiumEnd);
    }

    // ---- lookups ----

    private Account byKey(String key) {
        for (Account a : accounts) if (a.key.equals(key)) return a;
        return null;
    }

    private Account byId(String id) {
        for (Account a : accounts) if (a.id.equals(id)) return a;
        return null;
    }

    private Account byLogin(String login) {
        for (Account a : accounts) if (a.login.equalsIgnoreCase(login)) return a;
        return null;
    }

    private Place byPlaceId(String id) {
        for (Place p : places) if (p.id.equals(id)) return p;
        return null;
    }

    private Clan byClanId(String id) {
        for (Clan c : clans) if (c.id.equals(id)) return c;
        return null;
    }

    private Account account(String login) {
        Account a = byLogin(login);
        if (a == null) throw new IllegalArgumentException("no account " + login);
        return a;
    }

    private Place place(String id) {
        Place p = byPlaceId(id);
        if (p == null) throw new IllegalArgumentException("no place " + id);
        return p;
    }

    // ---- reply forms (PROTOCOL.md §1.3) ----

    /** ENC(text): lowercase hex of the app's AES. */
    private static String enc(String text) {
        if (text.isEmpty()) return ENC_EMPTY;
        try {
            return AesCipher.toHex(new AesCipher().encrypt(text));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String hex) {
        try {
            return new String(new AesCipher().decrypt(hex), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String urlenc(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hexUrlText(String text) { return enc(urlenc(text)); }

    private static String hexJson(JSONObject json) { return enc(json.toString()); }

    private static String hexUrlJson(JSONObject json) { return enc(urlenc(json.toString())); }

    /** A JSON object whose fields are ENC(URLENC(value)), as login and register read them. */
    private static String jFields(String... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put(keysAndValues[i], enc(urlenc(keysAndValues[i + 1])));
        return o.toString();
    }

    private static JSONObject obj(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static JSONObject wrap(JSONObject response) throws Exception {
        return obj("response", response);
    }

    // ---- small helpers ----

    private long now() { return System.currentTimeMillis() + clockOffset; }

    private static String date(long time) { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time)); }

    private static String day(long time) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time)); }

    private static String duration(long millis) {
        long minutes = (Math.max(0, millis) + MINUTE - 1) / MINUTE;   // a started minute counts
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double orZero(Double d) { return d == null ? 0 : d; }

    /** Metres between two positions (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        return m.find() ? m.group(1) : "";
    }

    /** Splits a multipart/form-data body into text fields and file parts (raw bytes). */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(LATIN1);
        byte[] headerEnd = "\r\n\r\n".getBytes(LATIN1);
        Pattern namePattern = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;   // the delimiter's CRLF, or "--" at the end
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, LATIN1);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            Matcher name = namePattern.matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) files.put(name.group(1), data);
                else fields.put(name.group(1), new String(data, UTF8).trim());
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
