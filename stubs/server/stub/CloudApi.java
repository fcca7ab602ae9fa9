package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Stand-in for the cloud HTTP API that com.zallevan.client.request speaks (hosts and paths are the
 * string resources of values/strings_client.xml). Every answer is the {code, message, data}
 * envelope, computed from the requests: a pool of cloud devices bound to users' cloud phones, one
 * queue that advances as devices free up, rooms with their player sessions and rights, shares,
 * screenshot jobs and the auth tokens it issued. A stream answer points at the cloud phone's
 * WebSocket server (address {@link #BOX_HOST}, port aport + 2). The licence verify always refuses.
 */
public final class CloudApi {

    public static final String BOX_HOST = "box.zennorio.example";
    /** The cloud phone's audio port; its WebSocket server (control and upload channels) is at + 2. */
    public static final int APORT = UploadServer.APORT;
    /** Telemetry that arrived: {"path", "body"} each. */
    public static final List<JSONObject> TRACES = new CopyOnWriteArrayList<>();
    /** Install lists by app group code: {"installBlacklist": [...], "installWhitelist": [...]}. */
    public static final Map<String, JSONObject> INSTALL_LISTS = new ConcurrentHashMap<>();

    private static final String[] PREFIXES = {"/cloudapp/", "/cloudpool/", "/cloudsc/", "/trace/", "/i18n/"};
    private static final Map<Integer, String[]> ERRORS = new LinkedHashMap<>();

    static {
        ERRORS.put(10008, new String[]{"云机正忙，正在重新分配", "device busy, allocating again"});
        ERRORS.put(10023, new String[]{"暂无空闲云机，请稍后重试", "no free device, try again later"});
        ERRORS.put(15003, new String[]{"任务处理中", "task not finished"});
        ERRORS.put(20001, new String[]{"房间不存在", "no such room"});
        ERRORS.put(20002, new String[]{"用户不在房间内", "user not in the room"});
        ERRORS.put(30001, new String[]{"分享已失效", "share ended"});
        ERRORS.put(40001, new String[]{"暂无可分配的云机", "no device to distribute"});
        ERRORS.put(40003, new String[]{"云机已冻结", "device frozen"});
        ERRORS.put(40004, new String[]{"云机不存在", "no such cloud phone"});
        ERRORS.put(50001, new String[]{"没有截图任务", "no capture job"});
        ERRORS.put(-1, new String[]{"签名错误", "bad signature"});
        ERRORS.put(-401, new String[]{"签名校验失败", "signature check failed"});
    }

    static final class Device {
        String id;
        boolean optimal = true;
        boolean frozen;
        String phone;
        String userId;
        String reservedFor;
        long expireAt;
        String hangUpTime;
        List<String> installs = new ArrayList<>();
    }

    static final class Member {
        String session;
        String userId;
        Set<String> rights = new LinkedHashSet<>();
    }

    static final class Room {
        String session;
        Device device;
        int stateQueries;
        Map<String, Member> members = new LinkedHashMap<>();
    }

    static final class Ticket {
        String token;
        String phone;
        String pkg;
        boolean refused;
        Device offer;
    }

    static final class Share {
        String token;
        String phone;
        String owner;
        String target;
        String visitor;
    }

    /** One request: its parameters (query, form or JSON body), headers and API variant. */
    static final class Call {
        HttpExchange ex;
        Map<String, String> p = new LinkedHashMap<>();
        JSONObject json;
        String phone;
        String user;
        String token;
        boolean rtsa;

        String p(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }
    }

    private static final List<Device> devices = new ArrayList<>();
    private static final Map<String, Room> rooms = new LinkedHashMap<>();
    private static final LinkedList<Ticket> tickets = new LinkedList<>();
    private static final Map<String, Share> shares = new LinkedHashMap<>();
    private static final Map<String, JSONObject> tasks = new HashMap<>();
    private static final Map<String, Integer> captures = new HashMap<>();
    private static final Map<String, String> secrets = new HashMap<>();
    private static final Map<String, String> tenants = new HashMap<>();
    private static final Map<String, String> codecs = new HashMap<>();
    private static int serial;
    private static boolean started;

    static {
        reset(4, 0);
    }

    private CloudApi() {
    }

    /**
     * Starts the stand-in server (if needed) and registers the cloud API's paths; idempotent. The
     * cloud phones' WebSocket server (control and upload channels) starts with it.
     */
    public static synchronized void start() throws Exception {
        StubServer.start();
        ControlChannel.start();
        if (!started) {
            for (String prefix : PREFIXES) {
                StubServer.route(prefix, ex -> {
                    try {
                        handle(ex);
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                });
            }
            started = true;
        }
    }

    /** Forgets every session and makes a pool of total free devices, the last nonOptimal of them non-optimal. */
    public static synchronized void reset(int total, int nonOptimal) {
        devices.clear();
        rooms.clear();
        tickets.clear();
        shares.clear();
        tasks.clear();
        captures.clear();
        secrets.clear();
        tenants.clear();
        TRACES.clear();
        for (int i = 0; i < total; i++) {
            Device d = new Device();
            d.id = "box-" + (i + 1);
            d.optimal = i < total - nonOptimal;
            devices.add(d);
        }
    }

    /** The device bound to a cloud phone, or null. */
    public static synchronized String deviceOf(String userPhoneId) {
        Device d = bound(userPhoneId);
        return d == null ? null : d.id;
    }

    /** A cloud phone's place in the queue: 0 with a device offered, -1 when not queued. */
    public static synchronized int queueIndex(String userPhoneId) {
        Ticket t = ticketOf(userPhoneId);
        return t == null ? -1 : index(t);
    }

    private static void handle(HttpExchange ex) throws Exception {
        byte[] body = StubServer.body(ex);
        String path = StubServer.path(ex);
        if (path.startsWith("/trace/")) {
            TRACES.add(new JSONObject().put("path", path).put("body", new JSONObject(new String(body, StandardCharsets.UTF_8))));
            reply(ex, 1, "成功", true);
            return;
        }
        if (path.startsWith("/i18n/")) {
            boolean en = path.endsWith("/en.json");
            JSONObject server = new JSONObject();
            for (Map.Entry<Integer, String[]> e : ERRORS.entrySet()) {
                server.put(String.valueOf(e.getKey()), e.getValue()[en ? 1 : 0]);
            }
            StubServer.send(ex, 200, "application/json", new JSONObject().put("server", server).put("client", new JSONObject()).toString());
            return;
        }
        if (path.startsWith("/cloudsc/screenshot/file/")) {
            StubServer.send(ex, 200, "image/png", UploadServer.png(16, 16, path.hashCode() & 0xFFFFFF));
            return;
        }
        Call c = new Call();
        c.ex = ex;
        c.p.putAll(StubServer.params(ex, body));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("json") && body.length > 0) {
            c.json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (Iterator<String> it = c.json.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = c.json.get(k);
                c.p.put(k, v instanceof String ? URLDecoder.decode((String) v, "UTF-8") : String.valueOf(v));
            }
        }
        Headers h = ex.getRequestHeaders();
        c.phone = or(c.p("userPhoneId"), h.getFirst("phone_id"));
        c.user = or(h.getFirst("USER_ID"), c.p("userId"));
        c.token = h.getFirst("ACCESS_TOKEN");
        String op = path.substring(path.indexOf('/', 1) + 1);
        while (op.startsWith("token/") || op.startsWith("client/") || op.startsWith("rtsa/")) {
            c.rtsa |= op.startsWith("rtsa/");
            op = op.substring(op.indexOf('/') + 1);
        }
        synchronized (CloudApi.class) {
            if (needsToken(op) && (c.token == null || c.token.isEmpty())) {
                StubServer.send(ex, 401, "text/plain", "no access token");
            } else if (c.json != null && !op.startsWith("license/") && secrets.containsKey(c.token) && !signed(c, secrets.get(c.token))) {
                fail(ex, -401);
            } else {
                answer(c, op);
            }
        }
    }

    private static void answer(Call c, String op) throws Exception {
        HttpExchange ex = c.ex;
        Device own = bound(c.phone);
        Room room = rooms.get(c.p("roomSession"));
        switch (op) {
            case "notice/alert":
                tenants.put(c.phone, c.p("tenantId"));
                // no service notice
                reply(ex, 1, "成功", null);
                return;
            case "auth/token": {
                String uuid = or(c.ex.getRequestHeaders().getFirst("uuid"), "");
                String rtc = StubServer.md5(c.token + "&" + uuid);
                secrets.put(rtc, StubServer.md5(uuid + "&" + c.token));
                ok(ex, new JSONObject().put("rtcAccessToken", rtc).put("rtcSecretKey", secrets.get(rtc)));
                return;
            }
            case "auth/renewal":
            case "switch":
                ok(ex, true);
                return;
            case "license/verify":
                if (!StubServer.md5(String.join("&", signedValues(c))).equals(c.p("sign"))) {
                    fail(ex, -1);
                } else {
                    ok(ex, new JSONObject().put("result", false).put("type", 1).put("msg", "licence of " + c.p("pkg") + " not accepted, start anew"));
                }
                return;
            case "queue/join":
            case "queue/get":
                queue(c, op.endsWith("join"));
                return;
            case "queue/check": {
                Ticket t = ticketByToken(c.p("queueToken"));
                ok(ex, t != null && t.offer != null);
                return;
            }
            case "queue/refuse":
            case "queue/quit": {
                Ticket t = ticketOf(c.phone);
                if (t != null) {
                    release(t);
                    t.refused = true;
                    if (op.endsWith("quit")) {
                        tickets.remove(t);
                    }
                    offer();
                }
                ok(ex, t != null);
                return;
            }
            case "queue/list": {
                JSONArray list = new JSONArray();
                for (Ticket t : tickets) {
                    list.put(new JSONObject().put("queueToken", t.token).put("pkg", t.pkg).put("queueIndex", index(t)));
                }
                send(ex, new JSONObject().put("code", 1).put("message", "成功").put("data", list.length()).put("result", list));
                return;
            }
            case "device/start":
                start(c, own);
                return;
            case "device/start/result": {
                JSONObject data = tasks.get(c.p("taskId"));
                if (data == null) {
                    fail(ex, 20001);
                } else if (data.optInt("polls") == 0) {
                    data.put("polls", 1);
                    fail(ex, 15003);
                } else {
                    tasks.remove(c.p("taskId"));
                    data.remove("polls");
                    ok(ex, data);
                }
                return;
            }
            case "device/state":
                if (room == null) {
                    fail(ex, 20001);
                } else {
                    ok(ex, ++room.stateQueries >= 2);
                }
                return;
            case "device/open":
                if (room == null) {
                    fail(ex, 10008);
                } else if (room.stateQueries < 2) {
                    fail(ex, 10023);
                } else {
                    ok(ex, new JSONObject().put("roomSession", room.session).put("transportMode", c.p("transportMode")).put("frameAspect", c.p("frameAspect")));
                }
                return;
            case "device/decoder": {
                int sdk = Integer.parseInt(or(c.p("sdkInt"), "0"));
                ok(ex, new JSONObject().put("supported", sdk >= 21).put("mediaType", sdk >= 24 ? "video/hevc" : "video/avc"));
                return;
            }
            case "profile/codec":
                ok(ex, new JSONObject().put("coding", or(codecs.get(c.p("category")), "31")));
                return;
            case "profile/record":
                codecs.put(c.p("category"), c.p("coding"));
                ok(ex, true);
                return;
            case "profile/get": {
                String codec = or(codecs.get(c.p("category")), "31");
                JSONObject profile = new JSONObject().put("category", c.p("category")).put("os", c.p("osVersion"))
                        .put("client", c.p("clientDeviceType"))
                        .put("video", new JSONObject().put("codec", Integer.parseInt(codec)).put("width", 720).put("height", 1280).put("fps", 30).put("bitrate", 4000))
                        .put("audio", new JSONObject().put("codec", 61).put("sampleRate", 48000).put("channels", 2));
                ok(ex, new JSONObject().put("content", profile.toString()));
                return;
            }
            case "room/join":
                if (room == null || room.device.phone == null) {
                    fail(ex, 20001);
                } else {
                    ok(ex, stream(c, room, member(room, c.user)));
                }
                return;
            case "share/open": {
                Share s = shares.get(c.p("sharedToken"));
                Device d = s == null ? null : bound(s.phone);
                if (d == null) {
                    fail(ex, 30001);
                } else {
                    s.visitor = c.user;
                    Room r = roomOf(d);
                    ok(ex, stream(c, r, member(r, c.user)));
                }
                return;
            }
            default:
                break;
        }
        if (op.startsWith("config/info/")) {
            // a member id without a configuration of its own: no data, the client asks for "0"
            send(ex, new JSONObject().put("code", 1).put("message", "成功"));
        } else if (op.startsWith("share/") || op.startsWith("pool/")) {
            pool(c, op, own);
        } else if (op.startsWith("room/")) {
            rights(c, op);
        } else {
            phone(c, op, own, room);
        }
    }

    /** Calls about one cloud phone: AFK, reboot, screenshots, installs, backups, address, upload URLs. */
    private static void phone(Call c, String op, Device own, Room room) throws Exception {
        HttpExchange ex = c.ex;
        switch (op) {
            case "config/info/0":
                ok(ex, new JSONArray().put(conf("REQUEST_RATE_ISOK", "100,200,300"))
                        .put(conf("REQUEST_RATE_GET_JOB_RESULT", "200,300,500"))
                        .put(conf("LANGUAGE_PACKAGE_UPDATETIME", String.valueOf(ERRORS.size()))));
                return;
            case "install/blacklist": {
                JSONObject lists = INSTALL_LISTS.get(c.p("appGroupCode"));
                ok(ex, lists != null ? lists : new JSONObject().put("installBlacklist", new JSONArray()).put("installWhitelist", new JSONArray()));
                return;
            }
            case "log/upload/url": {
                String suffix = or(c.p("fileSuffixName"), "log");
                ok(ex, ObsServer.sign("logs/" + c.p("packName") + "/" + c.user + "-" + (++serial) + "." + suffix,
                        "zip".equals(suffix) ? "application/zip" : "application/octet-stream"));
                return;
            }
            case "obs/info":
                // the perf-log upload PUTs its file as text/plain
                ok(ex, ObsServer.sign(c.p("objectPath"), "text/plain"));
                return;
            case "backup/storage":
                if (room == null) {
                    fail(ex, 20001);
                } else {
                    ok(ex, true);
                }
                return;
            case "screenshot/capture": {
                Member m = memberBySession(c.p("roomPlayerSession"));
                if (m == null) {
                    fail(ex, 20002);
                } else {
                    captures.put(m.session, 0);
                    ok(ex, new JSONObject().put("taskId", m.session).put("status", 10));
                }
                return;
            }
            case "screenshot/url": {
                Integer polls = captures.get(c.p("roomPlayerSession"));
                if (polls == null) {
                    fail(ex, 50001);
                } else {
                    captures.put(c.p("roomPlayerSession"), polls + 1);
                    ok(ex, polls == 0 ? new JSONObject().put("status", 20)
                            : new JSONObject().put("status", 50).put("url", "https://service.zennorio.example/cloudsc/screenshot/file/" + c.p("roomPlayerSession") + ".png"));
                }
                return;
            }
            default:
                break;
        }
        if (own == null) {
            fail(ex, 40004);
            return;
        }
        switch (op) {
            case "device/afk":
                own.hangUpTime = or(c.p("hangUpTime"), "0");
                ok(ex, new JSONObject().put("userPhoneId", own.phone).put("hangUpTime", Long.parseLong(own.hangUpTime)));
                return;
            case "device/reboot":
                for (Room r : rooms.values()) {
                    if (r.device == own) {
                        r.stateQueries = 0;
                    }
                }
                ok(ex, new JSONObject().put("userPhoneId", own.phone).put("deviceId", own.id).put("status", "rebooting"));
                return;
            case "device/screenshot/notify":
                ok(ex, true);
                return;
            case "device/install":
                own.installs.add(c.p("taskId"));
                ok(ex, new JSONObject().put("taskId", c.p("taskId")).put("installs", own.installs.size()));
                return;
            case "backup/download":
                ok(ex, ObsServer.backupUrl(own.phone));
                return;
            case "obs/tmp":
                ok(ex, ObsServer.sign("tmp/" + c.p("pkg") + "/" + own.phone, "application/octet-stream"));
                return;
            case "phone/ip":
                ok(ex, new JSONObject().put("external", new JSONObject().put("address", BOX_HOST).put("aport", APORT)).put("deviceId", own.id));
                return;
            default:
                StubServer.send(ex, 404, "text/plain", "no api " + op);
        }
    }

    /** The device pool and the shares of cloud phones. */
    private static void pool(Call c, String op, Device own) throws Exception {
        HttpExchange ex = c.ex;
        JSONArray list = new JSONArray();
        switch (op) {
            case "pool/distribute": {
                Device d = own != null ? own : free(false);
                if (d == null) {
                    fail(ex, 40001);
                    return;
                }
                bind(d, or(c.p("userPhoneId"), "phone-" + (++serial)), c.user);
                d.expireAt = System.currentTimeMillis() + 24 * 3600_000L;
                ok(ex, device(d));
                offer();
                return;
            }
            case "pool/list":
                for (Device d : devices) {
                    if (d.phone != null && d.userId != null && d.userId.equals(c.user)) {
                        list.put(device(d));
                    }
                }
                ok(ex, list);
                return;
            case "share/list":
            case "share/devices/list":
            case "share/devices/sharing":
            case "share/devices/shared":
                for (Share s : shares.values()) {
                    if (op.equals("share/list") || op.endsWith("/list") && s.phone.equals(c.phone)
                            || op.endsWith("/sharing") && Objects.equals(s.owner, c.user)
                            || op.endsWith("/shared") && c.user != null && (c.user.equals(s.target) || c.user.equals(s.visitor))) {
                        list.put(share(s));
                    }
                }
                ok(ex, list);
                return;
            case "share/devices/available":
                for (Device d : devices) {
                    if (d.phone != null && Objects.equals(c.user, d.userId) && !shared(d.phone)) {
                        list.put(device(d));
                    }
                }
                ok(ex, list);
                return;
            case "share/reconnect":
                for (Share s : shares.values()) {
                    if (c.user != null && c.user.equals(s.visitor)) {
                        ok(ex, share(s).put("reconnect", true));
                        return;
                    }
                }
                ok(ex, new JSONObject().put("reconnect", false));
                return;
            case "share/finish": {
                boolean ended = shares.remove(c.p("sharedToken")) != null;
                ended |= shares.values().removeIf(s -> s.phone.equals(c.phone) && Objects.equals(s.owner, c.user));
                ok(ex, ended);
                return;
            }
            default:
                break;
        }
        if (own == null) {
            fail(ex, 40004);
            return;
        }
        switch (op) {
            case "pool/recycle":
                shares.values().removeIf(s -> s.phone.equals(own.phone));
                rooms.values().removeIf(r -> r.device == own);
                own.phone = null;
                own.userId = null;
                own.frozen = false;
                ok(ex, true);
                offer();
                return;
            case "pool/freeze":
                own.frozen = !"false".equals(c.p("freeze"));
                ok(ex, device(own));
                return;
            case "pool/renewal":
                own.expireAt += Long.parseLong(or(c.p("duration"), "1440")) * 60_000L;
                ok(ex, device(own));
                return;
            case "share/create": {
                Share s = new Share();
                s.token = "share-" + (++serial);
                s.phone = own.phone;
                s.owner = c.user;
                s.target = c.p("shareUserId");
                shares.put(s.token, s);
                ok(ex, share(s));
                return;
            }
            default:
                StubServer.send(ex, 404, "text/plain", "no api " + op);
        }
    }

    /** Rights of the members of a room. */
    private static void rights(Call c, String op) throws Exception {
        HttpExchange ex = c.ex;
        Member m = memberBySession(or(c.p("visitorUid"), c.p("applyToken")));
        if (m == null && op.equals("room/right/refresh")) {
            m = memberByUser(c.p("visitorUid"));
        }
        List<String> rights = new ArrayList<>();
        if (c.json != null && c.json.optJSONArray("rights") != null) {
            for (int i = 0; i < c.json.getJSONArray("rights").length(); i++) {
                rights.add(c.json.getJSONArray("rights").getString(i));
            }
        } else if (!c.p("rights").isEmpty()) {
            Collections.addAll(rights, c.p("rights").split(","));
        }
        switch (op) {
            case "room/kick/all": {
                Room r = roomOfMember(c.p("masterUid"));
                if (r != null) {
                    r.members.keySet().removeIf(s -> !s.equals(c.p("masterUid")));
                }
                ok(ex, r != null);
                return;
            }
            case "room/ctrl/acquire":
                ok(ex, m != null);
                return;
            case "room/ctrl/audit":
                if (m != null && "1".equals(c.p("auditStatus"))) {
                    m.rights.addAll(rights);
                }
                ok(ex, m != null);
                return;
            case "room/ctrl/grant":
            case "room/right/grant":
                if (m == null) {
                    fail(ex, 20002);
                } else {
                    m.rights.addAll(rights);
                    if (op.startsWith("room/ctrl")) {
                        ok(ex, true);
                    } else {
                        ok(ex, new JSONObject().put("visitorUid", m.session).put("rights", new JSONArray(m.rights)));
                    }
                }
                return;
            case "room/ctrl/countermand":
                if (m != null) {
                    m.rights.removeAll(rights);
                }
                ok(ex, m != null);
                return;
            case "room/kick/user": {
                Room r = roomOfMember(c.p("visitorUid"));
                ok(ex, r != null && r.members.remove(c.p("visitorUid")) != null);
                return;
            }
            case "room/right/refresh": {
                Room r = m == null ? null : roomOfMember(m.session);
                if (r == null) {
                    fail(ex, 20002);
                    return;
                }
                JSONArray members = new JSONArray();
                for (Member x : r.members.values()) {
                    members.put(new JSONObject().put("uid", x.session).put("userId", x.userId).put("rights", new JSONArray(x.rights)));
                }
                ok(ex, new JSONObject().put("visitorUid", m.session).put("rights", new JSONArray(m.rights))
                        .put("roomSession", r.session).put("members", members));
                return;
            }
            default:
                StubServer.send(ex, 404, "text/plain", "no api " + op);
        }
    }

    /** Joins (or polls) the queue: position 0 with a device offered, else the number waiting up to this ticket. */
    private static void queue(Call c, boolean join) throws Exception {
        Ticket t = ticketOf(c.phone);
        if (t == null && join) {
            t = new Ticket();
            t.token = "queue-" + (++serial);
            t.phone = c.phone;
            t.pkg = c.p("pkg");
            tickets.add(t);
            t.offer = bound(c.phone);
        }
        if (t == null) {
            reply(c.ex, 1, "成功", new JSONObject().put("queueIndex", -1));
            return;
        }
        offer();
        ok(c.ex, new JSONObject().put("queueIndex", index(t)).put("optimalType", t.offer == null || t.offer.optimal ? "1" : "0")
                .put("queueToken", t.token));
    }

    /** Allocates a device (offered to the queue ticket, the phone's own, an assigned or a free one) and its room. */
    private static void start(Call c, Device own) throws Exception {
        Ticket t = ticketByToken(c.p("queueToken"));
        Device d = own;
        if (d == null && t != null) {
            d = t.offer;
        } else if (d == null && !c.p("boxId").isEmpty()) {
            d = find(devices, x -> x.id.equals(c.p("boxId")));
            d = d != null && d.phone == null && d.reservedFor == null ? d : null;
        } else if (d == null && waiting() == 0) {
            d = free(false);
        }
        if (d == null) {
            fail(c.ex, 10023);
            return;
        }
        if (d.frozen) {
            fail(c.ex, 40003);
            return;
        }
        if (t != null) {
            if (t.offer != d) {
                release(t);
            }
            tickets.remove(t);
        }
        d.reservedFor = null;
        bind(d, c.phone, c.user);
        Room r = roomOf(d);
        JSONObject data = stream(c, r, member(r, c.user));
        if ("true".equals(c.p("async"))) {
            String taskId = "task-" + (++serial);
            tasks.put(taskId, data);
            ok(c.ex, new JSONObject().put("taskId", taskId));
        } else {
            ok(c.ex, data);
        }
    }

    /** The stream data of a member's session: room, player session, the cloud phone's address. */
    private static JSONObject stream(Call c, Room r, Member m) throws Exception {
        JSONObject address = new JSONObject().put("address", BOX_HOST).put("aport", APORT).put("atype", 0);
        JSONObject data = new JSONObject().put("roomSession", r.session).put("roomPlayerSession", m.session)
                .put("jobStatus", r.stateQueries >= 2 ? "0" : "1").put("reconnectionFlag", r.stateQueries >= 2 ? 1 : 0)
                .put("external", address).put("internal", address).put("deviceId", r.device.id)
                .put("buildDevice", "stub-cloudphone").put("memberId", or(tenants.get(c.phone), "159"));
        if (c.rtsa) {
            long now = System.currentTimeMillis();
            data.put("rtsaSignature", new JSONObject().put("rtsaAppid", "stub-rtsa").put("rtsaRoomId", r.session)
                    .put("rtsaUserId", m.session).put("rtsaCTime", now).put("rtsaToken", StubServer.md5(r.session + "&" + m.session + "&" + now)));
        }
        return data;
    }

    // ---- state helpers ----

    /** The first item that passes the test, or null. */
    private static <T> T find(Iterable<T> items, Predicate<T> test) {
        for (T item : items) {
            if (test.test(item)) {
                return item;
            }
        }
        return null;
    }

    private static Device bound(String phone) {
        return find(devices, d -> phone != null && phone.equals(d.phone));
    }

    private static Device free(boolean optimalOnly) {
        Device found = null;
        for (Device d : devices) {
            if (d.phone == null && d.reservedFor == null && !d.frozen && (d.optimal || !optimalOnly)) {
                if (d.optimal) {
                    return d;
                }
                found = found == null ? d : found;
            }
        }
        return found;
    }

    private static void bind(Device d, String phone, String userId) {
        d.phone = phone;
        d.userId = userId;
    }

    private static Room roomOf(Device d) {
        Room r = find(rooms.values(), x -> x.device == d);
        if (r != null) {
            return r;
        }
        r = new Room();
        r.session = "room-" + (++serial);
        r.device = d;
        rooms.put(r.session, r);
        return r;
    }

    private static Member member(Room r, String userId) {
        Member m = find(r.members.values(), x -> x.userId != null && x.userId.equals(userId));
        if (m != null) {
            return m;
        }
        m = new Member();
        m.session = "player-" + (++serial);
        m.userId = userId;
        if (r.members.isEmpty()) {
            Collections.addAll(m.rights, "touch", "key", "input");
        }
        r.members.put(m.session, m);
        return m;
    }

    private static Member memberBySession(String session) {
        Room r = roomOfMember(session);
        return r == null ? null : r.members.get(session);
    }

    private static Member memberByUser(String userId) {
        for (Room r : rooms.values()) {
            for (Member m : r.members.values()) {
                if (userId.equals(m.userId)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Room roomOfMember(String session) {
        return find(rooms.values(), r -> r.members.containsKey(session));
    }

    private static Ticket ticketOf(String phone) {
        return find(tickets, t -> t.phone.equals(phone));
    }

    private static Ticket ticketByToken(String token) {
        return find(tickets, t -> t.token.equals(token));
    }

    /** Offers free devices to the waiting tickets in order; a ticket that refused one waits for an optimal device. */
    private static void offer() {
        for (Ticket t : tickets) {
            if (t.offer == null) {
                Device d = free(t.refused);
                if (d == null) {
                    return;
                }
                d.reservedFor = t.token;
                t.offer = d;
            }
        }
    }

    private static void release(Ticket t) {
        if (t.offer != null && t.offer.phone == null) {
            t.offer.reservedFor = null;
        }
        t.offer = null;
    }

    private static int index(Ticket t) {
        if (t.offer != null) {
            return 0;
        }
        int ahead = 1;
        for (Ticket x : tickets) {
            if (x == t) {
                break;
            }
            ahead += x.offer == null ? 1 : 0;
        }
        return ahead;
    }

    private static int waiting() {
        return (int) tickets.stream().filter(t -> t.offer == null).count();
    }

    private static boolean shared(String phone) {
        return find(shares.values(), s -> s.phone.equals(phone)) != null;
    }

    private static boolean needsToken(String op) {
        return !(op.startsWith("notice/") || op.startsWith("config/") || op.startsWith("license/")
                || op.startsWith("install/") || op.startsWith("log/") || op.startsWith("obs/info"));
    }

    /** A JSON call with a token this server issued is signed with its secret: MD5 of the sorted values, userId, userPhoneId, secret. */
    private static boolean signed(Call c, String secret) throws Exception {
        List<String> values = signedValues(c);
        values.add(c.json.has("userId") ? c.p("userId") : "null");
        values.add(c.json.has("userPhoneId") ? c.p("userPhoneId") : "null");
        values.add(secret);
        return StubServer.md5(String.join("&", values)).equals(c.p("sign"));
    }

    /** The values of a JSON call as the client signed them (URL-encoded, "sign" left out), in natural order. */
    private static List<String> signedValues(Call c) throws Exception {
        List<String> values = new ArrayList<>();
        for (Iterator<String> it = c.json.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = c.json.get(k);
            if (!k.equals("sign")) {
                values.add(v instanceof JSONArray ? URLEncoder.encode(v.toString(), "UTF-8") : String.valueOf(v));
            }
        }
        Collections.sort(values);
        return values;
    }

    // ---- answers ----

    private static JSONObject device(Device d) throws Exception {
        return new JSONObject().put("deviceId", d.id).put("userPhoneId", d.phone).put("userId", d.userId)
                .put("status", d.frozen ? "frozen" : "running").put("expireTime", d.expireAt);
    }

    private static JSONObject share(Share s) throws Exception {
        return new JSONObject().put("sharedToken", s.token).put("userPhoneId", s.phone).put("owner", s.owner)
                .put("shareUserId", s.target).put("visitor", s.visitor);
    }

    private static JSONObject conf(String code, String value) throws Exception {
        return new JSONObject().put("code", code).put("value", value);
    }

    private static void ok(HttpExchange ex, Object data) throws Exception {
        reply(ex, 1, "成功", data);
    }

    private static void fail(HttpExchange ex, int code) throws Exception {
        reply(ex, code, ERRORS.get(code)[0], null);
    }

    private static void reply(HttpExchange ex, int code, String message, Object data) throws Exception {
        send(ex, new JSONObject().put("code", code).put("message", message).put("data", data == null ? JSONObject.NULL : data));
    }

    private static void send(HttpExchange ex, JSONObject answer) throws IOException {
        StubServer.send(ex, 200, "application/json;charset=UTF-8", answer.toString());
    }

    private static String or(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
