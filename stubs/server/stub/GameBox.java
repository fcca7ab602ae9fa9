package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game-box site the host app talks to (rendavik.cs.com.rendavik): the game-URL
 * lookup (getItemByGid), the device activation report, the crash-log form, the QQ-group key,
 * the QQ and WeChat login pages and the pages the app's WebViews load (the box page, the
 * agreement and privacy pages, the pay page). It keeps the activations and logs it got.
 */
public final class GameBox {

    /** The signature key of the activation report: the app's placeholder, not a real key. */
    static final String SIGN_KEY = "YOUR_SIGN_KEY";
    /** Games the site knows: game id (properties gameId) and game mark (properties game). */
    public static final Map<String, String> GAMES = new ConcurrentHashMap<>(Map.of("5201", "xyyx"));
    static final Map<String, String> QQ_GROUP_KEYS = Map.of("xyyx", "K5201xyyxGroupKey");

    /** device_imei + "/" + game of each accepted activation, with its form. */
    public static final Map<String, Map<String, String>> ACTIVATIONS = new ConcurrentHashMap<>();
    /** Forms of the crash logs posted to submit.php. */
    public static final List<Map<String, String>> LOGS = new CopyOnWriteArrayList<>();

    private static boolean started;

    private GameBox() {
    }

    /** Starts the stand-in server and registers the game-box routes; later calls do nothing. */
    public static synchronized void start() throws Exception {
        StubServer.start();
        if (started) {
            return;
        }
        started = true;
        StubServer.route("/CustomApi/getItemByGid", GameBox::gameUrl);
        StubServer.route("/report/deviceActive", GameBox::active);
        StubServer.route("/h5/form/submit.php", GameBox::log);
        StubServer.route("/api/qq_group.php", GameBox::qqGroup);
        StubServer.route("/api/qq.php", ex -> login(ex, "_qq_action"));
        StubServer.route("/api/wx_login.php", ex -> login(ex, "_wx_action"));
        StubServer.route("/h5/", GameBox::page);
        StubServer.route("/tg/", GameBox::page);
        StubServer.route("/", GameBox::page);
    }

    /** The game's H5 box page for a known game_id of the shellPackageConfig API, else "[]". */
    private static void gameUrl(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex, StubServer.body(ex));
        String gid = p.getOrDefault("game_id", "");
        if (!"shellPackageConfig".equals(p.get("api_code")) || !GAMES.containsKey(gid)) {
            StubServer.send(ex, 200, "application/json", "[]");
            return;
        }
        String url = "http://www.game-portal.example/h5/box.php?gid=" + gid;
        StubServer.send(ex, 200, "application/json", "{\"data\":{\"game_url\":\"" + url + "\"},\"ext4\":\"" + url
                + "\",\"ext1\":1,\"ext8\":\"http://www.game-portal.example/h5/update.php?gid=" + gid + "\"}");
    }

    /** Checks the sign (MD5 of key, game, imei, referer and time) and records the activation. */
    private static void active(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex, StubServer.body(ex));
        String sign = StubServer.md5(SIGN_KEY + p.get("game") + p.get("device_imei") + p.get("referer") + p.get("time"));
        if (!"device_data".equals(p.get("do")) || !sign.equals(p.get("sign"))) {
            StubServer.send(ex, 200, "application/json", "{\"code\":0,\"msg\":\"sign error\"}");
            return;
        }
        ACTIVATIONS.put(p.get("device_imei") + "/" + p.get("game"), p);
        StubServer.send(ex, 200, "application/json", "{\"code\":1,\"msg\":\"ok\"}");
    }

    private static void log(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex, StubServer.body(ex));
        if (!"sdk_log".equals(p.get("name"))) {
            StubServer.send(ex, 200, "application/json", "{\"code\":0,\"msg\":\"unknown form\"}");
            return;
        }
        LOGS.add(p);
        StubServer.send(ex, 200, "application/json", "{\"code\":1,\"msg\":\"ok\"}");
    }

    /** The QQ-group key of the game, empty when the game has no group. */
    private static void qqGroup(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex, StubServer.body(ex));
        StubServer.send(ex, 200, "text/plain", QQ_GROUP_KEYS.getOrDefault(p.getOrDefault("game", ""), ""));
    }

    /** A login with a token goes on to the page in _9377_forward with a session cookie. */
    private static void login(HttpExchange ex, String action) throws IOException {
        Map<String, String> p = StubServer.params(ex, null);
        String token = p.getOrDefault("access_token", "");
        String forward = p.getOrDefault("_9377_forward", "");
        if (!"login".equals(p.get(action)) || token.isEmpty() || forward.isEmpty()) {
            StubServer.send(ex, 400, "text/html; charset=utf-8", "<html><body>登录失败</body></html>");
            return;
        }
        ex.getResponseHeaders().set("Set-Cookie", "box_session=" + StubServer.md5(token) + "; Path=/");
        ex.getResponseHeaders().set("Location", forward);
        StubServer.send(ex, 302, "text/html; charset=utf-8", "");
    }

    /** The pages the WebViews load: the box, the agreement and privacy pages, the pay page. */
    private static void page(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        String title;
        String body;
        if (path.startsWith("/tg/")) {
            title = path.contains("agree") ? "用户协议与隐私政策" : "协议";
            body = "<p>" + title + "</p><a href=\"https://www.agreement.example/tg/110564.html\">用户协议</a>"
                    + " <a href=\"https://www.agreement.example/tg/alsp_yszc.html\">隐私政策</a>";
        } else if (path.equals("/h5/pay.php")) {
            title = "支付";
            body = "<a href=\"alipays://platformapi/startapp?order=" + enc(ex.getRequestURI().getQuery()) + "\">支付宝</a>";
        } else if (path.startsWith("/h5/") || (host.equals("dev-box.example") && path.equals("/"))) {
            title = "游戏盒子";
            body = "<button onclick=\"AndroidUtils.QQLogin()\">QQ登录</button>"
                    + "<button onclick=\"AndroidUtils.WXLogin()\">微信登录</button>"
                    + "<button onclick=\"AndroidUtils.localMobleLogin()\">本机号码登录</button>"
                    + "<button onclick=\"QQPay.getPayUrl('http://www.game-portal.example/h5/pay.php?order=1')\">充值</button>"
                    + "<script>var Package={PhoneLoginSuccess:function(t){},PhoneLoginClosed:function(){},"
                    + "PhoneLoginError:function(){},openLogin:function(){},openPhone:function(){}};"
                    + "function boxCallBack(){}</script>";
        } else {
            StubServer.send(ex, 404, "text/plain", "no page " + host + path);
            return;
        }
        StubServer.send(ex, 200, "text/html; charset=utf-8",
                "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
