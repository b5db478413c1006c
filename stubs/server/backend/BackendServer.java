/*
 * Stands in for the product's REST backend (which can't be had): a small working replacement on the
 * JDK's com.sun.net.httpserver with Gson, answering every call of the app's
 * connectivity.MyApiEndpointInterface, the file upload of chat.MediaUtils and the download of the
 * links it hands out. Everything is computed from the state it keeps (State), in memory and, when it
 * is given a folder, in files there.
 *
 * Wire format (as the app speaks it): POST <base>Init/<Method> with a text/plain body = Base64 AES
 * ciphertext (utils.AesCrypto) of the request JSON; the reply body is a JSON string literal (quoted)
 * holding the ciphertext of the reply JSON. Registration is encrypted with the app constant
 * AppHelper.getEncryptionKey(); every other call with the server's API key, which the registration
 * reply hands out (as "Key", and as "key_enc_dec"). A user may also be named by the "Token" of its
 * profile. Status codes: "0" ok; "-1" unknown user, "-2" bad request,
 * "-3" package not paid (UpdatePackage always), "-5" channel already requested, "-7" channel gone.
 *
 * Registration sends no SMS: the PIN is written to the log as the SMS would carry it
 * ("Your Application PinCode:<pin>"). Each verified user gets an XMPP account through XmppAccounts.
 *
 * Start alone: java -cp <test class path> backend.BackendServer <port> [dataDir]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    static final int PAGE = 10;

    private final int requestedPort;
    private final File dataDir;
    private final File filesDir;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private State state;
    private HttpServer server;
    private ExecutorService executor;
    private String registrationKey;
    private String xmppDomain = "localhost";
    private int xmppPort = 5222;
    private XmppAccounts xmppAccounts;
    private File blocklistFile;
    private String forcedUpdateLink;
    private String forcedUpdateMessage;

    public BackendServer(int port) throws IOException {
        this(port, null);
    }

    /** port 0 picks a free port; dataDir (may be null) keeps the state and the uploaded files. */
    public BackendServer(int port, File dataDir) throws IOException {
        this.requestedPort = port;
        this.dataDir = dataDir;
        if (dataDir != null) {
            filesDir = new File(dataDir, "files");
            File stateFile = new File(dataDir, "state.json");
            state = stateFile.isFile() ? State.load(stateFile) : State.fresh();
        } else {
            filesDir = Files.createTempDirectory("backend-files").toFile();
            state = State.fresh();
        }
        filesDir.mkdirs();
        if (state.apiKey == null) state.apiKey = randomString(32);
        registrationKey = AppHelper.getEncryptionKey();
        xmppAccounts = XmppAccounts.fromEnvironment(xmppDomain);
    }

    // ---------------------------------------------------------------- start API

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        log("listening on http://localhost:" + getPort() + "/ (API key " + state.apiKey + ")");
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server == null ? requestedPort : server.getAddress().getPort();
    }

    /** The base URL the app's ApiClient.apiUrl should hold (ends with "/"). */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public synchronized String getApiKey() {
        return state.apiKey;
    }

    public synchronized void setApiKey(String key) {
        state.apiKey = key;
        persist();
    }

    /** The key of the Registration call; default AppHelper.getEncryptionKey(). */
    public void setRegistrationKey(String key) {
        registrationKey = key;
    }

    public void setXmppDomain(String domain) {
        xmppDomain = domain;
    }

    public void setXmppPort(int port) {
        xmppPort = port;
    }

    public void setXmppAccounts(XmppAccounts accounts) {
        xmppAccounts = accounts;
    }

    /**
     * The file the XMPP server's blocked ack reads (ProsodyServer.getBlocklist(), mod_delivered):
     * written now and on each BlockUser, one "<blocker id> <blocked id>" per line.
     */
    public synchronized void setBlocklistFile(File file) {
        blocklistFile = file;
        writeBlocklist();
    }

    private void writeBlocklist() {
        if (blocklistFile == null) return;
        StringBuilder text = new StringBuilder();
        for (State.User u : state.users.values())
            for (String blocked : u.blocked) text.append(u.id).append(' ').append(blocked).append('\n');
        try {
            File tmp = new File(blocklistFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), blocklistFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            log("blocklist not written: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        File dir = args.length > 1 ? new File(args[1]) : null;
        BackendServer s = new BackendServer(port, dir);
        String xp = System.getProperty("asiamessenger.xmpp.port");
        if (xp != null) s.setXmppPort(Integer.parseInt(xp));
        String blocklist = System.getProperty("asiamessenger.blocklist");
        if (blocklist != null) s.setBlocklistFile(new File(blocklist));
        s.start();
    }

    // ---------------------------------------------------------------- seed API (for tests)

    /** A registered, verified user (with its XMPP account); returns the user id. */
    public synchronized String addUser(String countryCode, String mobile, String firstName, String lastName,
                                       String gender, String dateOfBirth) {
        State.User u = newUser(digits(countryCode), digits(mobile));
        u.firstName = firstName;
        u.lastName = lastName;
        u.gender = gender;
        u.dateOfBirth = dateOfBirth;
        u.verified = true;
        createXmppAccount(u);
        persist();
        return u.id;
    }

    /** A server setting: every Initialization answers code "7" (update required) with this link; null lifts it. */
    public synchronized void setForcedUpdate(String link, String message) {
        forcedUpdateLink = link;
        forcedUpdateMessage = message;
    }

    public synchronized String getXmppPassword(String userId) {
        State.User u = state.users.get(userId);
        return u == null ? null : u.xmppPass;
    }

    /** The PIN last sent to a number (country code + number), as the log shows it. */
    public synchronized String getPin(String msisdn) {
        State.User u = byMsisdn(normalise(msisdn));
        return u == null ? null : u.pin;
    }

    public synchronized void setLocation(String userId, double lat, double lng) {
        State.User u = state.users.get(userId);
        u.lat = lat;
        u.lng = lng;
        persist();
    }

    /** Puts a number into a user's address book (as UserSyncTask uploads it). */
    public synchronized void addContact(String userId, String number, String name) {
        state.users.get(userId).contacts.put(normalise(number), name);
        persist();
    }

    /** from likes ("1") or passes ("0") to; both liking makes a match. */
    public synchronized void like(String fromId, String toId, boolean like) {
        state.users.get(fromId).likes.put(toId, like ? "1" : "0");
        persist();
    }

    /** The ratings a user has sent: rated user id -> "1" liked, "0" passed. */
    public synchronized Map<String, String> getLikes(String userId) {
        return new java.util.HashMap<>(state.users.get(userId).likes);
    }

    /** A channel; state "0" ready, "1" not ready, "2" waiting billing, "3" rejected. Returns its id. */
    public synchronized String addChannel(String ownerId, String name, String description, String image, String channelState) {
        State.Channel c = newChannel(ownerId, name, "1");
        c.description = description;
        c.image = image;
        c.state = channelState;
        persist();
        return c.id;
    }

    public synchronized void joinChannel(String userId, String channelId) {
        state.channels.get(channelId).members.add(userId);
        persist();
    }

    /** A post of a channel; mediaType 0 text, 1 image, 2 video. Returns its id. */
    public synchronized String addFeed(String channelId, int mediaType, String description, String mediaUrl, int width, int height) {
        State.Post p = new State.Post();
        p.id = Integer.toString(state.nextPostId++);
        p.channelId = channelId;
        p.mediaType = mediaType;
        p.description = description;
        p.feedImage = mediaType == 1 ? mediaUrl : "";
        p.url = mediaType == 2 ? mediaUrl : "";
        p.width = Integer.toString(width);
        p.height = Integer.toString(height);
        p.facebookFeedId = "";
        p.created = nowSeconds();
        state.posts.put(p.id, p);
        persist();
        return p.id;
    }

    /** from blocks to (as BlockUser does). */
    public synchronized void block(String fromId, String toId) {
        state.users.get(fromId).blocked.add(toId);
        persist();
    }

    public synchronized boolean isBlocked(String fromId, String toId) {
        return state.users.get(fromId).blocked.contains(toId);
    }

    /** What the server holds of a user's profile, by the names of setProfile's request, plus "Image". */
    public synchronized Map<String, String> getProfile(String userId) {
        State.User u = state.users.get(userId);
        Map<String, String> m = new java.util.LinkedHashMap<>();
        m.put("FirstName", u.firstName);
        m.put("LastName", u.lastName);
        m.put("Gender", u.gender);
        m.put("IdMartialStatus", u.maritalStatus);
        m.put("DateOfBirth", u.dateOfBirth);
        m.put("IdProvince", u.idProvince);
        m.put("GoogleId", u.googleId);
        m.put("FacebookId", u.facebookId);
        m.put("LinkedInId", u.linkedInId);
        m.put("Image", u.image);
        return m;
    }

    /** The reports received, each "reporter>reported image,nickname,reason". */
    public synchronized List<String> getReports() {
        List<String> list = new ArrayList<>();
        for (State.Report r : state.reports)
            list.add(r.reporterId + ">" + r.reportedId + " " + r.imageReason + "," + r.nickNameReason + "," + r.reason);
        return list;
    }

    /** The settings a user saved through setSettings (defaults "1"). */
    public synchronized String getSetting(String userId, String key) {
        return state.users.get(userId).setting(key);
    }

    public synchronized boolean hasUser(String userId) {
        return state.users.containsKey(userId);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/Init/") && method.equals("POST")) {
                String name = path.substring("/Init/".length());
                byte[] body = readAll(ex.getRequestBody());
                if (name.equals("UploadFile")) {
                    upload(ex, body);
                } else {
                    api(ex, name, new String(body, StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
                download(ex, path);
            } else if (path.startsWith("/pages/") && method.equals("GET")) {
                page(ex, path.substring("/pages/".length()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the reply had already begun
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name, String body) throws IOException {
        String cipher = stripQuotes(body.trim());
        String key = name.equals("Registration") ? registrationKey : getApiKey();
        JsonObject req;
        try {
            req = new JsonParser().parse(AesCrypto.decrypt(key, cipher)).getAsJsonObject();
        } catch (Exception e) {
            log(name + ": undecipherable request");
            send(ex, 400, "text/plain", "undecipherable request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject reply;
        synchronized (this) {
            reply = call(name, req, baseUrl(ex));
            if (reply != null) persist();
        }
        if (reply == null) {
            send(ex, 404, "text/plain", ("no method " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        log(name + " -> " + reply.getAsJsonObject("StatusCode").get("code").getAsString());
        sendEncrypted(ex, key, reply);
    }

    private void sendEncrypted(HttpExchange ex, String key, JsonObject reply) throws IOException {
        String enc;
        try {
            enc = AesCrypto.encrypt(key, gson.toJson(reply));
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(ex, 200, "application/json; charset=utf-8", ("\"" + enc + "\"").getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject call(String name, JsonObject r, String base) {
        switch (name) {
            case "Registration": return registration(r);
            case "verifyPinCode": return verifyPinCode(r);
            case "Initialization": return initialization(r, base);
            case "UpdatePackage": return updatePackage(r);
            case "setProfile": return setProfile(r);
            case "setSettings": return setSettings(r);
            case "RefreshFavorite": return refreshFavorite(r);
            case "Search": return search(r);
            case "SearchMap": return searchMap(r);
            case "DiscoverySetSettings": return discoverySetSettings(r);
            case "setDiscoveryLike": return setDiscoveryLike(r);
            case "BlockUser": return blockUser(r);
            case "BLockedUser": return blockedUsers(r);
            case "ReportUser": return reportUser(r);
            case "requestChannel": return requestChannel(r);
            case "SelectChannels": return selectChannels(r);
            case "joinChannel": return joinChannel(r);
            case "deleteChannel": return deleteChannel(r);
            case "detailedChannel": return detailedChannel(r);
            case "SelectFeeds": return selectFeeds(r, base);
            case "DeactivateAccount": return deactivateAccount(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- registration and profile

    private JsonObject registration(JsonObject r) {
        String cc = digits(str(r, "countrycode"));
        String mobile = digits(str(r, "mobile"));
        if (cc.isEmpty() || mobile.replaceFirst("^0+", "").length() < 4)
            return withStatus(new JsonObject(), "-2", "Enter a valid mobile number");
        State.User u = byMsisdn(cc + mobile.replaceFirst("^0+", ""));
        if (u == null) u = newUser(cc, mobile);
        u.mcc = str(r, "mcc");
        u.mnc = str(r, "mnc");
        u.imsi = str(r, "imsi");
        u.pushId = str(r, "pushid");
        u.idApplication = str(r, "idApplication");
        u.pin = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
        log("SMS to +" + u.msisdn + ": Your Application PinCode:" + u.pin);
        JsonObject o = new JsonObject();
        o.addProperty("idUser", u.id);
        o.addProperty("nextStep", "pincode");
        o.addProperty("key_enc_dec", state.apiKey);
        o.addProperty("Key", state.apiKey);
        // the text of an SMS that would complete registration by itself; this server never sends one
        o.addProperty("VerificationMessage", "Asia Messenger verification " + randomString(12));
        return withStatus(o, "0", "");
    }

    private JsonObject verifyPinCode(JsonObject r) {
        State.User u = state.users.get(str(r, "idUser"));
        if (u == null || u.pin == null) return unknownUser(new JsonObject());
        JsonObject o = new JsonObject();
        if (u.pin.equals(str(r, "pinCode").trim())) {
            u.verified = true;
            if (!str(r, "pushId").isEmpty()) u.pushId = str(r, "pushId");
            if (!str(r, "imsi").isEmpty()) u.imsi = str(r, "imsi");
            createXmppAccount(u);
            o.addProperty("isCorrect", "1");
            o.add("Packages", packages());
        } else {
            o.addProperty("isCorrect", "0");
            o.add("Packages", new JsonArray());
        }
        return withStatus(o, "0", "");
    }

    private JsonObject initialization(JsonObject r, String base) {
        State.User u = requester(r, "iduser");
        if (u == null) return unknownUser(new JsonObject());
        u.mcc = orKeep(str(r, "mcc"), u.mcc);
        u.mnc = orKeep(str(r, "mnc"), u.mnc);
        u.imsi = orKeep(str(r, "imsi"), u.imsi);
        u.pushId = orKeep(str(r, "pushid"), u.pushId);
        u.deviceModel = orKeep(str(r, "DeviceModel"), u.deviceModel);
        Double lat = num(str(r, "Latitude")), lng = num(str(r, "Longitude"));
        if (lat != null && lng != null && !(lat == 0 && lng == 0)) {
            u.lat = lat;
            u.lng = lng;
        }
        applyContacts(u, r);
        applyLikes(u, r.get("DiscoveryQueue"));

        JsonObject o = new JsonObject();
        if (forcedUpdateLink != null) {
            o.addProperty("UpdateLink", forcedUpdateLink);
            return withStatus(o, "7", forcedUpdateMessage);
        }
        o.addProperty("UpdateLink", "");
        o.add("Profile", profile(u));
        o.add("About", about(base));
        o.add("Settings", settings(u));
        o.add("Favorite", users(favourites(u), u));
        o.add("DiscoveryQueue", "0".equals(str(r, "IsGetUsers")) ? new JsonArray() : users(discover(u, u.filter), u));
        o.add("Matches", users(matches(u), u));
        o.add("Country", countries());
        o.add("Packages", packages());
        return withStatus(o, "0", "");
    }

    private JsonObject updatePackage(JsonObject r) {
        State.User u = requester(r, "IdUser");
        if (u == null) return unknownUser(new JsonObject());
        State.Pack pack = null;
        for (State.Pack p : state.packages) if (Integer.toString(p.id).equals(str(r, "IdPackage"))) pack = p;
        JsonObject o = new JsonObject();
        String msg = pack == null ? "Unknown package"
                : "No payment was received for the package \"" + pack.description + "\" (" + pack.price + "); it is not paid";
        o.addProperty("messageToDisplay", msg);
        log("UpdatePackage for " + u.id + ": " + msg);
        return withStatus(o, pack == null ? "-2" : "-3", msg);
    }

    private JsonObject setProfile(JsonObject r) {
        State.User u = requester(r, "IdUser");
        if (u == null) return unknownUser(new JsonObject());
        if (r.has("FirstName")) u.firstName = str(r, "FirstName");
        if (r.has("LastName")) u.lastName = str(r, "LastName");
        if (r.has("Gender")) u.gender = str(r, "Gender");
        if (r.has("IdMartialStatus")) u.maritalStatus = str(r, "IdMartialStatus");
        if (r.has("DateOfBirth")) u.dateOfBirth = str(r, "DateOfBirth");
        if (r.has("IdProvince")) u.idProvince = str(r, "IdProvince");
        if (r.has("GoogleId")) u.googleId = str(r, "GoogleId");
        if (r.has("FacebookId")) u.facebookId = str(r, "FacebookId");
        if (r.has("LinkedInId")) u.linkedInId = str(r, "LinkedInId");
        return ok();
    }

    private static final String[] SETTING_KEYS = {"EnableIdUser", "EnableNumber", "EnableLocation", "ChannelsNotification",
            "NearbyNotification", "ChatNotificatin", "EnableBirthDay", "BirthdayNotification"};

    private JsonObject setSettings(JsonObject r) {
        State.User u = requester(r, "IdUser");
        if (u == null) return unknownUser(new JsonObject());
        for (String k : SETTING_KEYS) if (r.has(k) && !r.get(k).isJsonNull()) u.settings.put(k, str(r, k));
        return ok();
    }

    private JsonObject deactivateAccount(JsonObject r) {
        State.User u = requester(r, "IdUser");
        if (u == null) return unknownUser(new JsonObject());
        state.users.remove(u.id);
        for (State.User o : state.users.values()) {
            o.likes.remove(u.id);
            o.blocked.remove(u.id);
        }
        for (State.Channel c : new ArrayList<>(state.channels.values())) {
            c.members.remove(u.id);
            if (u.id.equals(c.ownerId)) removeChannel(c);
        }
        try {
            xmppAccounts.delete(u.id);
        } catch (Exception e) {
            log("XMPP account " + u.id + " not removed: " + e.getMessage());
        }
        log("deactivated user " + u.id);
        return ok();
    }

    // ---------------------------------------------------------------- people

    private JsonObject refreshFavorite(JsonObject r) {
        State.User u = requester(r, "IdUser");
        if (u == null) return unknownUser(new JsonObject());
        applyContacts(u, r);
        JsonObject o = new JsonObject();
        o.add("Favorite", users(favourites(u), u));
        return withStatus(o, "0", "");
    }

    private JsonObject search(JsonObject r) {
        State.User u = requester(r, "IdUser");
        if (u == null) return unknownUser(new JsonObject());
        String option = str(r, "Option");
        if (option.isEmpty()) option = str(r, "SearchId");
        option = option.trim();
        List<State.User> found = new ArrayList<>();
        State.User byId = state.users.get(option);
        if (byId != null && byId.verified) {
            found.add(byId);
        } else if (!option.isEmpty()) {
            String q = option.toLowerCase(Locale.ROOT);
            String qd = digits(option);
            for (State.User o : state.users.values()) {
                if (o == u || !o.verified || o.blocked.contains(u.id)) continue;
                boolean hit = (o.fullName().toLowerCase(Locale.ROOT).contains(q))
                        || (qd.length() >= 4 && qd.length() == option.replaceAll("[\\s+()-]", "").length()
                        && showsNumberTo(o, u) && o.msisdn.contains(normalise(qd)));
                if (hit) found.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("Results", users(found, u));
        return withStatus(o, "0", "");
    }

    private JsonObject searchMap(JsonObject r) {
        State.User u = requester(r, "Iduser");
        if (u == null) return unknownUser(new JsonObject());
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        int corners = 0;
        for (String k : new String[]{"NearLeft", "FarLeft", "NearRight", "FarRight"}) {
            if (!r.has(k) || !r.get(k).isJsonObject()) continue;
            Double lat = num(str(r.getAsJsonObject(k), "Lat")), lng = num(str(r.getAsJsonObject(k), "Long"));
            if (lat == null || lng == null) continue;
            corners++;
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLng = Math.min(minLng, lng);
            maxLng = Math.max(maxLng, lng);
        }
        if (corners < 2) return withStatus(new JsonObject(), "-2", "No map bounds");
        List<State.User> found = new ArrayList<>();
        for (State.User o : state.users.values()) {
            if (o == u || !visibleTo(o, u) || o.lat == null || !"1".equals(o.setting("EnableLocation"))) continue;
            if (o.lat >= minLat && o.lat <= maxLat && o.lng >= minLng && o.lng <= maxLng) found.add(o);
        }
        JsonArray results = new JsonArray();
        for (State.User f : found) {
            // where each user was found, in the form of the request's corners
            JsonObject user = userJson(f, u), at = new JsonObject();
            at.addProperty("Lat", Double.toString(f.lat));
            at.addProperty("Long", Double.toString(f.lng));
            user.add("Location", at);
            results.add(user);
        }
        JsonObject o = new JsonObject();
        o.add("Results", results);
        return withStatus(o, "0", "");
    }

    private JsonObject discoverySetSettings(JsonObject r) {
        State.User u = requester(r, "Iduser");
        if (u == null) return unknownUser(new JsonObject());
        applyLikes(u, r.get("DiscoveryQueue"));
        u.filter.clear();
        for (String k : new String[]{"FilterAgeFrom", "FilterAgeTo", "FilterLocation", "FilterDistance", "FilterGender", "IdProvince", "IdCountry"})
            u.filter.put(k, str(r, k));
        JsonObject o = new JsonObject();
        o.add("Results", users(discover(u, u.filter), u));
        return withStatus(o, "0", "");
    }

    private JsonObject setDiscoveryLike(JsonObject r) {
        State.User u = requester(r, "Iduser");
        if (u == null) return unknownUser(new JsonObject());
        applyLikes(u, r.get("DiscoveryQueue"));
        return ok();
    }

    private JsonObject blockUser(JsonObject r) {
        State.User u;
        State.User target;
        if (r.has("Token") && !r.has("Idblockeduser")) {
            // the chat screen's form: the requester by its token, the blocked user in "iduser"
            u = byToken(str(r, "Token"));
            target = state.users.get(str(r, "iduser"));
        } else {
            u = requester(r, "iduser");
            target = state.users.get(str(r, "Idblockeduser"));
        }
        if (u == null || target == null) return unknownUser(new JsonObject());
        String block = r.has("IsBlock") ? str(r, "IsBlock") : str(r, "Block");
        if (block.equals("1")) u.blocked.add(target.id);
        else u.blocked.remove(target.id);
        writeBlocklist();
        return ok();
    }

    private JsonObject blockedUsers(JsonObject r) {
        State.User u = requester(r, "iduser");
        if (u == null) return unknownUser(new JsonObject());
        List<State.User> list = new ArrayList<>();
        for (String id : u.blocked) if (state.users.containsKey(id)) list.add(state.users.get(id));
        JsonObject o = new JsonObject();
        o.add("BlockeddUser", users(list, u));
        return withStatus(o, "0", "");
    }

    private JsonObject reportUser(JsonObject r) {
        State.User u = requester(r, "IdUserReporter");
        State.User target = state.users.get(str(r, "IdUserReported"));
        if (u == null || target == null) return unknownUser(new JsonObject());
        State.Report rep = new State.Report();
        rep.reporterId = u.id;
        rep.reportedId = target.id;
        rep.imageReason = str(r, "ImageReason");
        rep.nickNameReason = str(r, "NickNameReason");
        rep.reason = str(r, "Reason");
        state.reports.add(rep);
        log("report on " + target.id + " by " + u.id);
        return ok();
    }

    // ---------------------------------------------------------------- channels and feeds

    private JsonObject requestChannel(JsonObject r) {
        State.User u = requester(r, "IdUser");
        if (u == null) return unknownUser(new JsonObject());
        String fb = str(r, "IdFacebook").trim();
        if (fb.isEmpty()) return withStatus(new JsonObject(), "-2", "Enter the id of your Facebook page");
        for (State.Channel c : state.channels.values())
            if (fb.equals(c.facebookId))
                return withStatus(new JsonObject(), "-5", "A channel for this page was already requested");
        State.Channel c = newChannel(u.id, fb, "1".equals(str(r, "IsPublic")) ? "1" : "0");
        c.facebookId = fb;
        c.url = "https://www.facebook.com/" + fb;
        log("channel " + c.id + " created for user " + u.id);
        return ok();
    }

    private JsonObject selectChannels(JsonObject r) {
        State.User u = requester(r, "IdUser");
        if (u == null) return unknownUser(new JsonObject());
        List<State.Channel> recommended = new ArrayList<>(), joined = new ArrayList<>(), created = new ArrayList<>();
        for (State.Channel c : state.channels.values()) {
            if (u.id.equals(c.ownerId)) created.add(c);
            else if (!"0".equals(c.state) || blockedEitherWay(u, state.users.get(c.ownerId))) continue;
            else if (c.members.contains(u.id)) joined.add(c);
            else if ("1".equals(c.isPublic)) recommended.add(c);
        }
        JsonObject o = new JsonObject();
        channelPage(o, "RecommendedChannels", "IsLoadMoreRecommended", recommended, str(r, "LastRecomendedId"));
        channelPage(o, "JoinedChannel", "IsLoadMoreJoined", joined, str(r, "LastJoinedId"));
        channelPage(o, "CreatedChannel", "IsLoadMoreCreated", created, str(r, "LastCreatedId"));
        return withStatus(o, "0", "");
    }

    private void channelPage(JsonObject o, String listKey, String moreKey, List<State.Channel> list, String lastId) {
        long last = longOr(lastId, 0);
        JsonArray a = new JsonArray();
        boolean more = false;
        for (State.Channel c : list) {
            if (Long.parseLong(c.id) <= last) continue;
            if (a.size() == PAGE) {
                more = true;
                break;
            }
            a.add(channelJson(c));
        }
        o.add(listKey, a);
        o.addProperty(moreKey, more ? "1" : "0");
    }

    private JsonObject joinChannel(JsonObject r) {
        State.User u = requester(r, "IdUser");
        if (u == null) return unknownUser(new JsonObject());
        State.Channel c = state.channels.get(str(r, "IdChannel"));
        if (c == null || (!"0".equals(c.state) && !u.id.equals(c.ownerId))) return channelGone();
        if ("1".equals(str(r, "IsJoin"))) {
            if (!u.id.equals(c.ownerId)) c.members.add(u.id);
        } else {
            c.members.remove(u.id);
        }
        return ok();
    }

    private JsonObject deleteChannel(JsonObject r) {
        State.Channel c = state.channels.get(str(r, "IdChannel"));
        if (c == null) return channelGone();
        removeChannel(c);
        log("channel " + c.id + " deleted");
        return ok();
    }

    private JsonObject detailedChannel(JsonObject r) {
        State.User u = requester(r, "Iduser");
        if (u == null) return unknownUser(new JsonObject());
        State.Channel c = state.channels.get(str(r, "IdChannel"));
        if (c == null || (!"0".equals(c.state) && !u.id.equals(c.ownerId))) return channelGone();
        JsonObject d = new JsonObject();
        d.addProperty("Title", c.name);
        d.addProperty("Description", nz(c.description));
        d.addProperty("Image", nz(c.image));
        d.addProperty("NumberofSubscription", Integer.toString(c.members.size()));
        d.addProperty("ChannelStatus", u.id.equals(c.ownerId) ? "1" : c.members.contains(u.id) ? "2" : "3");
        List<State.Post> posts = new ArrayList<>();
        for (State.Post p : state.posts.values()) if (p.channelId.equals(c.id)) posts.add(p);
        JsonObject o = new JsonObject();
        o.add("ChannelDetails", d);
        feedPage(o, posts, str(r, "LastFeedNumber"));
        return withStatus(o, "0", "");
    }

    private JsonObject selectFeeds(JsonObject r, String base) {
        State.User u = requester(r, "IdUser");
        if (u == null) return unknownUser(new JsonObject());
        List<State.Post> posts = new ArrayList<>();
        for (State.Post p : state.posts.values()) {
            State.Channel c = state.channels.get(p.channelId);
            if (c != null && "0".equals(c.state) && (c.members.contains(u.id) || u.id.equals(c.ownerId))) posts.add(p);
        }
        JsonObject o = new JsonObject();
        feedPage(o, posts, str(r, "LastFeedNumber"));
        o.add("FriendsOfFriends", users(friendsOfFriends(u), u));
        return withStatus(o, "0", "");
    }

    /** Newest first; FeedNumber is the post's place in that order (1, 2, ...); a page follows LastFeedNumber. */
    private void feedPage(JsonObject o, List<State.Post> posts, String lastFeedNumber) {
        posts.sort((a, b) -> a.created != b.created ? Long.compare(b.created, a.created)
                : Long.compare(Long.parseLong(b.id), Long.parseLong(a.id)));
        long last = longOr(lastFeedNumber, 0);
        JsonArray a = new JsonArray();
        boolean more = false;
        for (int i = 0; i < posts.size(); i++) {
            int number = i + 1;
            if (number <= last) continue;
            if (a.size() == PAGE) {
                more = true;
                break;
            }
            a.add(feedJson(posts.get(i), number));
        }
        o.addProperty("IsLoadMore", more ? "1" : "0");
        o.add("Feeds", a);
    }

    // ---------------------------------------------------------------- uploads and downloads

    /**
     * Init/UploadFile: the file is the multipart part "raw" (or the whole body), the uploader the
     * header "iduser". With the header "isprofile" = "1" it becomes the user's profile photo, and
     * "clearimage" = "1" removes that photo instead. Reply: FileLinkResponse (+ "file_thumb").
     */
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String key = getApiKey();
        JsonObject reply;
        synchronized (this) {
            State.User u = state.users.get(nz(ex.getRequestHeaders().getFirst("iduser")));
            boolean profile = "1".equals(ex.getRequestHeaders().getFirst("isprofile"));
            if (u == null || !u.verified) {
                reply = unknownUser(new JsonObject());
            } else if (profile && "1".equals(ex.getRequestHeaders().getFirst("clearimage"))) {
                u.image = "";
                reply = new JsonObject();
                reply.addProperty("file_link", "");
                withStatus(reply, "0", "");
            } else {
                String fileName = "file";
                byte[] data = body;
                String ct = nz(ex.getRequestHeaders().getFirst("Content-Type"));
                if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                    Object[] part = multipartFile(body, ct);
                    if (part == null) data = null;
                    else {
                        fileName = (String) part[0];
                        data = (byte[]) part[1];
                    }
                }
                String ext = nz(ex.getRequestHeaders().getFirst("imageextension"));
                if (ext.isEmpty() && fileName.contains(".")) ext = fileName.substring(fileName.lastIndexOf('.'));
                if (data == null || data.length == 0) {
                    reply = withStatus(new JsonObject(), "-2", "No file was sent");
                } else {
                    State.StoredFile f = new State.StoredFile();
                    f.id = Integer.toString(state.nextFileId++);
                    f.owner = u.id;
                    f.name = (fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName)
                            .replaceAll("[^A-Za-z0-9_.-]", "_") + ext.replaceAll("[^A-Za-z0-9_.]", "");
                    if (f.name.isEmpty() || f.name.startsWith(".")) f.name = "file" + f.name;
                    File dest = new File(filesDir, f.id + "_" + f.name);
                    Files.write(dest.toPath(), data);
                    f.path = dest.getAbsolutePath();
                    f.size = data.length;
                    state.files.put(f.id, f);
                    String link = baseUrl(ex) + "files/" + f.id + "/" + URLEncoder.encode(f.name, "UTF-8");
                    if (profile) u.image = link;
                    reply = new JsonObject();
                    reply.addProperty("file_link", link);
                    reply.addProperty("file_thumb", link);
                    withStatus(reply, "0", "");
                    log((profile ? "profile photo" : "file") + " by " + u.id + ": " + data.length + " bytes -> " + link);
                }
            }
            persist();
        }
        sendEncrypted(ex, key, reply);
    }

    /** {file name, bytes} of the part named "raw", else of the first part with a file name. */
    private static Object[] multipartFile(byte[] body, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = stripQuotes(p.substring(9));
        }
        if (boundary == null) return null;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Object[] first = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (next < 0) break;
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            String partName = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
            if ("raw".equals(partName)) return new Object[]{fileName == null ? "raw" : fileName, data};
            if (first == null && fileName != null) first = new Object[]{fileName, data};
            pos = next + 2;
        }
        return first;
    }

    private static String headerParam(String headers, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[;\\s]" + param + "=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(headers);
        if (m.find()) {
            String v = m.group(1);
            return v.contains("/") ? v.substring(v.lastIndexOf('/') + 1) : v;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void download(HttpExchange ex, String path) throws IOException {
        String[] parts = path.substring("/files/".length()).split("/", 2);
        State.StoredFile f;
        synchronized (this) {
            f = state.files.get(parts[0]);
        }
        if (f == null || !new File(f.path).isFile()) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.name);
        byte[] data = ex.getRequestMethod().equals("HEAD") ? null : Files.readAllBytes(new File(f.path).toPath());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        if (data == null) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(f.size));
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }

    private static final String[][] PAGES = {
            {"privacy", "Privacy policy", "Your number, profile and contacts are kept by this server only to run the service."},
            {"terms", "Terms of use", "Use the service lawfully and respect other users."},
            {"faq", "Questions", "Register with your number, enter the PIN from the SMS, then chat with your contacts."},
            {"badwords", "Bad words", "Messages and names with insults are not allowed."},
    };

    private void page(HttpExchange ex, String name) throws IOException {
        for (String[] p : PAGES) {
            if (p[0].equals(name)) {
                String html = "<html><head><title>" + p[1] + "</title></head><body><h1>" + p[1] + "</h1><p>" + p[2] + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- reply parts

    private JsonObject profile(State.User u) {
        JsonObject p = new JsonObject();
        p.addProperty("IdUser", u.id);
        p.addProperty("FirstName", nz(u.firstName));
        p.addProperty("LastName", nz(u.lastName));
        p.addProperty("FullName", u.fullName());
        p.addProperty("Image", nz(u.image));
        p.addProperty("Gender", nz(u.gender));
        p.addProperty("IdMartialStatus", nz(u.maritalStatus));
        p.addProperty("DateOfBirth", nz(u.dateOfBirth));
        p.addProperty("XmppPass", u.xmppPass);
        p.addProperty("XmppDomain", xmppDomain);
        p.addProperty("XmppPort", Integer.toString(xmppPort));
        p.addProperty("ExpiryDate", "");
        p.addProperty("TurnServer", "");
        p.addProperty("TurnServerPort", "");
        p.addProperty("TurnUser", "");
        p.addProperty("TurnPassword", "");
        p.addProperty("XmppVoiceDomain", xmppDomain);
        p.addProperty("XmppVoicePort", Integer.toString(xmppPort));
        p.addProperty("EnableVOIP", true);
        p.addProperty("IdProvince", u.idProvince == null ? "0" : u.idProvince);
        p.addProperty("IsShowSub", true);
        p.addProperty("IdPackage", "");
        p.addProperty("HideDeactivation", false);
        p.addProperty("Token", u.token);
        return p;
    }

    private JsonObject about(String base) {
        JsonObject a = new JsonObject();
        a.addProperty("ApiLink", base);
        a.addProperty("Privacy", base + "pages/privacy");
        a.addProperty("Terms", base + "pages/terms");
        a.addProperty("Faq", base + "pages/faq");
        a.addProperty("Rights", "\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " Asia Messenger");
        a.addProperty("BadWord", base + "pages/badwords");
        a.addProperty("ShareMsg", "Chat with me on Asia Messenger");
        a.addProperty("CreateChannelMsg", "Enter the id of your Facebook page; its channel is created at once.");
        return a;
    }

    private JsonObject settings(State.User u) {
        JsonObject s = new JsonObject();
        s.addProperty("EnableNumber", u.setting("EnableNumber"));
        s.addProperty("EnableIdUser", u.setting("EnableIdUser"));
        s.addProperty("EnableLocation", u.setting("EnableLocation"));
        s.addProperty("ChannelsNotification", u.setting("ChannelsNotification"));
        s.addProperty("Nearbynotification", u.setting("NearbyNotification"));
        s.addProperty("ChatNotificatin", u.setting("ChatNotificatin"));
        s.addProperty("EnableBirthDaye", u.setting("EnableBirthDay"));
        s.addProperty("BirthdayNotification", u.setting("BirthdayNotification"));
        return s;
    }

    private JsonArray packages() {
        JsonArray a = new JsonArray();
        for (State.Pack p : state.packages) {
            JsonObject o = new JsonObject();
            o.addProperty("IdPackages", p.id);
            o.addProperty("Price", p.price);
            o.addProperty("Description", p.description);
            a.add(o);
        }
        return a;
    }

    private JsonArray countries() {
        JsonArray a = new JsonArray();
        for (State.Country c : state.countries) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", c.id);
            o.addProperty("Name", c.name);
            o.addProperty("CountryCode", c.code);
            JsonArray ps = new JsonArray();
            for (String[] p : c.provinces) {
                JsonObject po = new JsonObject();
                po.addProperty("Id", p[0]);
                po.addProperty("Name", p[1]);
                ps.add(po);
            }
            o.add("Province", ps);
            a.add(o);
        }
        return a;
    }

    private JsonArray users(List<State.User> list, State.User viewer) {
        JsonArray a = new JsonArray();
        for (State.User u : list) a.add(userJson(u, viewer));
        return a;
    }

    /** UserModel as the viewer sees the user. */
    private JsonObject userJson(State.User u, State.User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("IdUser", Integer.parseInt(u.id));
        o.addProperty("FirstName", nz(u.firstName));
        o.addProperty("LastName", nz(u.lastName));
        o.addProperty("FullName", u.fullName());
        String contactName = viewer == null ? null : contactName(viewer, u);
        o.addProperty("Name", contactName != null ? contactName : u.fullName());
        o.addProperty("MSISDN", showsNumberTo(u, viewer) ? u.msisdn : "");
        Integer marital = (int) longOr(u.maritalStatus, 0);
        o.addProperty("IdMaritialStatus", marital);
        o.addProperty("DateOfBirth", "1".equals(u.setting("EnableBirthDay")) ? nz(u.dateOfBirth) : "");
        o.addProperty("Gender", nz(u.gender));
        o.addProperty("Image", nz(u.image));
        o.addProperty("CountryCode", nz(u.countryCode));
        o.addProperty("XmppDomain", xmppDomain);
        o.addProperty("XmppPort", Integer.toString(xmppPort));
        Integer age = age(u);
        o.addProperty("Age", age == null ? 0 : age);
        o.addProperty("IsLiked", viewer != null && "1".equals(viewer.likes.get(u.id)) ? 1 : 0);
        o.addProperty("IsLikeYou", viewer != null && "1".equals(u.likes.get(viewer.id)) ? 1 : 0);
        o.addProperty("IsBlocked", viewer != null && viewer.blocked.contains(u.id) ? 1 : 0);
        String[] place = place(u.idProvince);
        o.addProperty("Province", place == null ? "" : place[1]);
        o.addProperty("Country", place == null ? "" : place[0]);
        return o;
    }

    private JsonObject channelJson(State.Channel c) {
        JsonObject o = new JsonObject();
        o.addProperty("IdChannel", c.id);
        o.addProperty("IdLanguage", nz(c.languageId));
        o.addProperty("Name", c.name);
        o.addProperty("Description", nz(c.description));
        o.addProperty("Image", nz(c.image));
        o.addProperty("URL", nz(c.url));
        o.addProperty("NumberOfSubscription", Integer.toString(c.members.size()));
        o.addProperty("Created", Long.toString(c.created));
        o.addProperty("ChannelState", c.state);
        return o;
    }

    private JsonObject feedJson(State.Post p, int number) {
        State.Channel c = state.channels.get(p.channelId);
        JsonObject o = new JsonObject();
        o.addProperty("IdFeed", Integer.parseInt(p.id));
        o.addProperty("FeedNumber", number);
        o.addProperty("IdFacebookFeed", nz(p.facebookFeedId));
        o.addProperty("IdChannel", Integer.parseInt(p.channelId));
        o.addProperty("Description", nz(p.description));
        o.addProperty("ChannelTitle", c == null ? "" : c.name);
        o.addProperty("FeedImage", nz(p.feedImage));
        o.addProperty("ChannelImage", c == null ? "" : nz(c.image));
        o.addProperty("MediaType", p.mediaType);
        o.addProperty("URL", nz(p.url));
        o.addProperty("Created", Long.toString(p.created));
        o.addProperty("IsActive", true);
        o.addProperty("Width", nz(p.width).isEmpty() ? "0" : p.width);
        o.addProperty("Height", nz(p.height).isEmpty() ? "0" : p.height);
        return o;
    }

    // ---------------------------------------------------------------- rules

    /** Registered users whose numbers are in the user's address book. */
    private List<State.User> favourites(State.User u) {
        List<State.User> list = new ArrayList<>();
        for (State.User o : state.users.values())
            if (o != u && o.verified && contactName(u, o) != null) list.add(o);
        return list;
    }

    private List<State.User> matches(State.User u) {
        List<State.User> list = new ArrayList<>();
        for (State.User o : state.users.values())
            if (o != u && visibleTo(o, u) && "1".equals(u.likes.get(o.id)) && "1".equals(o.likes.get(u.id))) list.add(o);
        return list;
    }

    /** Users in the address books of the user's favourites, who are not already favourites. */
    private List<State.User> friendsOfFriends(State.User u) {
        List<State.User> favs = favourites(u);
        List<State.User> list = new ArrayList<>();
        for (State.User f : favs)
            for (State.User o : favourites(f))
                if (o != u && !favs.contains(o) && !list.contains(o) && visibleTo(o, u)) list.add(o);
        return list;
    }

    /** Users the discover cards may show under the filter: not yet rated, not blocked, matching it. */
    private List<State.User> discover(State.User u, Map<String, String> f) {
        String gender = nz(f.get("FilterGender"));
        long ageFrom = longOr(f.get("FilterAgeFrom"), 0), ageTo = longOr(f.get("FilterAgeTo"), 0);
        String country = nz(f.get("IdCountry")), province = nz(f.get("IdProvince"));
        double distance = longOr(f.get("FilterDistance"), 0);
        Double fLat = null, fLng = null;
        String[] loc = nz(f.get("FilterLocation")).split(",");
        if (loc.length == 2) {   // the app sends "longitude,latitude"
            fLng = num(loc[0].trim());
            fLat = num(loc[1].trim());
        }
        if (fLat == null || fLng == null || (fLat == 0 && fLng == 0)) {
            fLat = u.lat;
            fLng = u.lng;
        }
        List<State.User> list = new ArrayList<>();
        for (State.User o : state.users.values()) {
            if (o == u || !visibleTo(o, u) || u.likes.containsKey(o.id)) continue;
            if ((gender.equals("1") || gender.equals("2")) && !gender.equals(o.gender)) continue;
            Integer age = age(o);
            if (age != null && ((ageFrom > 0 && age < ageFrom) || (ageTo > 0 && age > ageTo))) continue;
            String[] place = place(o.idProvince);
            if (!country.isEmpty() && !country.equals("0") && (place == null || !country.equals(place[2]))) continue;
            if (!province.isEmpty() && !province.equals("0") && !province.equals(o.idProvince)) continue;
            if (distance > 0 && fLat != null && fLng != null && o.lat != null && "1".equals(o.setting("EnableLocation"))
                    && km(fLat, fLng, o.lat, o.lng) > distance) continue;
            list.add(o);
        }
        return list;
    }

    private boolean visibleTo(State.User o, State.User viewer) {
        return o.verified && !blockedEitherWay(o, viewer);
    }

    private static boolean blockedEitherWay(State.User a, State.User b) {
        return a != null && b != null && (a.blocked.contains(b.id) || b.blocked.contains(a.id));
    }

    private boolean showsNumberTo(State.User u, State.User viewer) {
        return "1".equals(u.setting("EnableNumber")) || (viewer != null && contactName(viewer, u) != null) || u == viewer;
    }

    private void applyContacts(State.User u, JsonObject r) {
        for (JsonElement e : array(r, "DeletedContacts")) {
            String n = e.isJsonObject() ? normalise(str(e.getAsJsonObject(), "contactmsisdn")) : "";
            u.contacts.keySet().removeIf(k -> k.equals(n) || sameNumber(k, n));
        }
        for (String key : new String[]{"UpdatedContacts", "NewContacts"})
            for (JsonElement e : array(r, key)) {
                String n = e.isJsonObject() ? normalise(str(e.getAsJsonObject(), "contactmsisdn")) : "";
                if (n.isEmpty()) continue;
                String existing = n;
                for (String k : u.contacts.keySet()) if (sameNumber(k, n)) existing = k;
                u.contacts.put(existing, str(e.getAsJsonObject(), "name"));
            }
    }

    private void applyLikes(State.User u, JsonElement queue) {
        if (queue == null || !queue.isJsonArray()) return;
        for (JsonElement e : queue.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            String id = str(e.getAsJsonObject(), "IdUser");
            if (state.users.containsKey(id) && !id.equals(u.id))
                u.likes.put(id, "1".equals(str(e.getAsJsonObject(), "IsLiked")) ? "1" : "0");
        }
    }

    /** The name under which the viewer's address book holds u's number, or null. */
    private static String contactName(State.User viewer, State.User u) {
        if (u.msisdn == null) return null;
        for (Map.Entry<String, String> c : viewer.contacts.entrySet())
            if (sameNumber(c.getKey(), u.msisdn)) return c.getValue() == null ? "" : c.getValue();
        return null;
    }

    /** Numbers match when one ends with the other (national form vs. with country code), 6+ digits. */
    static boolean sameNumber(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        String longer = a.length() >= b.length() ? a : b, shorter = longer == a ? b : a;
        return shorter.length() >= 6 && longer.endsWith(shorter);
    }

    /** Digits only, without an international "00" or a national trunk "0". */
    static String normalise(String number) {
        return digits(number).replaceFirst("^0+", "");
    }

    /** {country name, province name, country id} of a province id, or null. */
    private String[] place(String provinceId) {
        if (provinceId == null) return null;
        for (State.Country c : state.countries)
            for (String[] p : c.provinces) if (p[0].equals(provinceId)) return new String[]{c.name, p[1], c.id};
        return null;
    }

    private static Integer age(State.User u) {
        if (u.dateOfBirth == null || u.dateOfBirth.isEmpty()) return null;
        for (String fmt : new String[]{"dd/MM/yyyy", "yyyy-MM-dd", "dd-MM-yyyy"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.ROOT);
                f.setLenient(false);
                Date d = f.parse(u.dateOfBirth);
                Calendar b = Calendar.getInstance(), now = Calendar.getInstance();
                b.setTime(d);
                int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
                if (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) age--;
                return age;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- state helpers

    private State.User newUser(String countryCode, String mobile) {
        State.User u = new State.User();
        u.id = Integer.toString(state.nextUserId++);
        u.countryCode = countryCode;
        u.msisdn = countryCode + mobile.replaceFirst("^0+", "");
        u.xmppPass = randomString(16);
        u.token = randomString(24);
        state.users.put(u.id, u);
        log("new user " + u.id + " (+" + u.msisdn + ")");
        return u;
    }

    private State.Channel newChannel(String ownerId, String name, String isPublic) {
        State.Channel c = new State.Channel();
        c.id = Integer.toString(state.nextChannelId++);
        c.ownerId = ownerId;
        c.name = name;
        c.description = "";
        c.image = "";
        c.url = "";
        c.isPublic = isPublic;
        c.state = "0";
        c.languageId = "1";
        c.created = nowSeconds();
        state.channels.put(c.id, c);
        return c;
    }

    private void removeChannel(State.Channel c) {
        state.channels.remove(c.id);
        state.posts.values().removeIf(p -> p.channelId.equals(c.id));
    }

    private void createXmppAccount(State.User u) {
        try {
            xmppAccounts.create(u.id, u.xmppPass);
            if (xmppAccounts != XmppAccounts.NONE) log("XMPP account " + u.id + "@" + xmppDomain + " ready");
        } catch (Exception e) {
            log("XMPP account " + u.id + " not created: " + e.getMessage());
        }
    }

    private State.User byMsisdn(String msisdn) {
        for (State.User u : state.users.values()) if (msisdn.equals(u.msisdn)) return u;
        return null;
    }

    private State.User byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (State.User u : state.users.values()) if (token.equals(u.token)) return u;
        return null;
    }

    /** The verified user a request names (by its id key, or by "Token"). */
    private State.User requester(JsonObject r, String idKey) {
        State.User u = state.users.get(str(r, idKey));
        if (u == null) u = byToken(str(r, "Token"));
        if (u == null) u = byToken(str(r, idKey));
        return u != null && u.verified ? u : null;
    }

    private void persist() {
        if (dataDir == null) return;
        try {
            dataDir.mkdirs();
            state.save(new File(dataDir, "state.json"));
        } catch (IOException e) {
            log("state not saved: " + e);
        }
    }

    // ---------------------------------------------------------------- small helpers

    private static JsonObject withStatus(JsonObject o, String code, String message) {
        JsonObject s = new JsonObject();
        s.addProperty("code", code);
        s.addProperty("messagetodisplay", message);
        s.addProperty("message", message);
        o.add("StatusCode", s);
        return o;
    }

    private static JsonObject ok() {
        return withStatus(new JsonObject(), "0", "");
    }

    private static JsonObject unknownUser(JsonObject o) {
        return withStatus(o, "-1", "This account is not registered");
    }

    private static JsonObject channelGone() {
        return withStatus(new JsonObject(), "-7", "This channel is no longer available");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String orKeep(String v, String old) {
        return v == null || v.isEmpty() ? old : v;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static Double num(String s) {
        try {
            return s == null || s.isEmpty() ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long longOr(String s, long dflt) {
        try {
            return s == null || s.trim().isEmpty() ? dflt : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    private static String stripQuotes(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private String randomString(int n) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    /** The base URL as the client reached this server (scheme, Host header, "/"). */
    private String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isEmpty() ? "localhost:" + getPort() : host) + "/";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void log(String msg) {
        System.out.println("[backend] " + msg);
    }
}
