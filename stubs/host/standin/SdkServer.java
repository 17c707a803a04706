/*
 * Stand-in for the SDK's user-centre, pay and order servers. All state is kept in memory.
 * It serves HTTPS on 127.0.0.1:443 for the SDK's host names, which the test JVM maps to
 * 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts and trusts with
 * -Djavax.net.ssl.trustStore=stubs/trust.p12.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game SDK's servers (user centre, pay, order server), for tests and the
 * launcher. Not the real service: passwords are kept in plain text, SMS codes are only
 * remembered, and orders are paid only when a test calls {@link #markPaid}.
 */
public final class SdkServer {
    private static final String SID_CHECK_FAILED = "账号登录:SID有效性检查失败";
    private static final Pattern PAY_TYPE = Pattern.compile("\"payType\"\\s*:\\s*\"([01])\"");
    private static final String ALNUM = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static SdkServer running;

    private final String orderKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new HashMap<>(); // username -> password
    private final Map<String, String> phones = new HashMap<>();    // username -> phone or ""
    private final Map<String, String> sids = new HashMap<>();      // username -> current sid
    private final Map<String, String> codes = new HashMap<>();     // phone -> usable code
    private final Map<String, String> sent = new HashMap<>();      // phone -> last code sent
    private final Map<String, String[]> pending = new HashMap<>(); // username -> {code, phone}
    private final Map<String, Boolean> orders = new HashMap<>();   // order number -> paid
    private int counter;

    /** A JSON value that is written as is. */
    private record Raw(String json) { }

    private SdkServer(String orderKey) {
        this.orderKey = orderKey == null ? "" : orderKey;
    }

    /** Starts the server once per class loader; later calls return the running one. */
    public static synchronized SdkServer start(String orderKey) {
        if (running != null) {
            return running;
        }
        SdkServer server = new SdkServer(orderKey);
        try {
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/server.p12")) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "sdk-standin");
                t.setDaemon(true);
                return t;
            }));
            https.createContext("/", server::handle);
            // The dispatcher thread inherits daemon status from the thread that starts it,
            // so start from a daemon thread: the server must not keep the JVM alive.
            Thread starter = new Thread(https::start, "sdk-standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the SDK stand-in server on 127.0.0.1:443", e);
        }
        running = server;
        return server;
    }

    /** The last SMS code "sent" to that phone, or null. */
    public synchronized String smsCode(String msisdn) {
        return sent.get(msisdn);
    }

    /** Marks a pay order as paid; only a test calls this. */
    public synchronized void markPaid(String orderNumber) {
        orders.put(orderNumber, true);
    }

    private void handle(HttpExchange ex) {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> f = form(body, true);
            String json = switch (ex.getRequestURI().getPath()) {
                case "/usercenter/sdk" -> userCenter(f);
                case "/usercenter/user" -> checkToken(f);
                case "/gamepay/pay" -> gamePay(f);
                case "/umarkpay/pay" -> orderServer(f, form(body, false));
                default -> null;
            };
            if (json == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String userCenter(Map<String, String> f) {
        String user = f.getOrDefault("username", "");
        String msisdn = f.getOrDefault("msisdn", "");
        String code = f.getOrDefault("verificationcode", "");
        switch (f.getOrDefault("type", "")) {
            case "4": {
                String name = newUsername();
                String pw = newPassword();
                passwords.put(name, pw);
                phones.put(name, "");
                return ok("username", name, "password", pw, "sid", issueSid(name), "message", "注册成功");
            }
            case "3": {
                String pw = f.getOrDefault("password", "");
                if (user.isEmpty() || pw.isEmpty()) return fail("账号或密码不能为空");
                if (passwords.containsKey(user)) return fail("该账号已被注册");
                passwords.put(user, pw);
                phones.put(user, "");
                return ok("sid", issueSid(user), "message", "注册成功");
            }
            case "2":
                if (!passwords.containsKey(user)) return fail("账号不存在");
                if (f.getOrDefault("password", "").isEmpty()) return fail("账号或密码错误");
                return ok("sid", issueSid(user), "msisdn", phones.get(user), "message", "登录成功");
            case "10": {
                if (msisdn.isEmpty()) return fail("请输入正确的手机号");
                String name = accountOf(msisdn);
                if (name == null) {
                    name = newUsername();
                    passwords.put(name, newPassword());
                    phones.put(name, msisdn);
                }
                codes.put(msisdn, sendCode(msisdn));
                return ok("account_info", new Raw(json("username", name)), "message", "短信已发送");
            }
            case "11":
                if (msisdn.isEmpty() || code.isEmpty() || !code.equals(codes.get(msisdn))
                        || !user.equals(accountOf(msisdn))) return fail("验证码错误");
                codes.remove(msisdn);
                return ok("sid", issueSid(user), "message", "登录成功");
            case "12": {
                String pw = passwords.get(user);
                if (pw == null || !pw.equals(f.get("password"))) return fail("账号或密码错误");
                if (msisdn.isEmpty()) return fail("请输入正确的手机号");
                String owner = accountOf(msisdn);
                if (owner != null && !owner.equals(user)) return fail("该手机号已绑定其他账号");
                pending.put(user, new String[] {sendCode(msisdn), msisdn});
                return ok("message", "短信已发送,请注意查收");
            }
            case "13": {
                String[] p = pending.get(user);
                if (p == null || !p[0].equals(code)) return fail("验证码错误");
                String owner = accountOf(p[1]);
                if (owner != null && !owner.equals(user)) return fail("该手机号已绑定其他账号");
                phones.put(user, p[1]);
                pending.remove(user);
                return ok("message", "绑定成功");
            }
            case "8":
            case "9": {
                if (!passwords.containsKey(user)) return fail("账号不存在");
                if (msisdn.isEmpty() || !msisdn.equals(phones.get(user))) return fail("该手机号未绑定此账号");
                if (f.get("type").equals("8")) {
                    codes.put(msisdn, sendCode(msisdn));
                    return ok("message", "短信已发送");
                }
                String pw = f.getOrDefault("password", "");
                if (code.isEmpty() || !code.equals(codes.get(msisdn))) return fail("验证码错误");
                if (pw.isEmpty()) return fail("密码不能为空");
                passwords.put(user, pw);
                codes.remove(msisdn);
                sids.remove(user);
                return ok("message", "密码修改成功");
            }
            case "5":
            case "6":
            case "7":
                if (passwords.containsKey(user) && !f.getOrDefault("playerId", "").isEmpty()
                        && !f.getOrDefault("serverId", "").isEmpty()) return ok("message", "上报成功");
                return fail("上报失败");
            default:
                return fail("未知请求");
        }
    }

    private synchronized String checkToken(Map<String, String> f) {
        String user = f.getOrDefault("username", "");
        String token = f.getOrDefault("token", "");
        String sid = sids.get(user);
        if (!passwords.containsKey(user) || token.isEmpty() || !token.equals(sid)) return fail(SID_CHECK_FAILED);
        String pw = f.get("password");
        if (pw != null && !pw.isEmpty() && !pw.equals(passwords.get(user))) return fail("密码错误");
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        return ok("username", user, "sign", md5(user + time + sid), "time", time,
                "msisdn", phones.get(user), "message", "登录成功");
    }

    private synchronized String gamePay(Map<String, String> f) {
        switch (f.getOrDefault("type", "")) {
            case "2": {
                String m0 = f.getOrDefault("money", "").trim();
                int money = m0.matches("\\d{1,9}") ? Integer.parseInt(m0) : 0;
                Matcher m = PAY_TYPE.matcher(f.getOrDefault("expansion", ""));
                if (!passwords.containsKey(f.getOrDefault("username", "")) || money <= 0 || !m.find()) {
                    return fail("下单失败");
                }
                String number = "P" + (++counter);
                orders.put(number, false);
                Raw params;
                if (m.group(1).equals("1")) {
                    String alipay = "out_trade_no=" + number + "&total_fee="
                            + String.format("%d.%02d", money / 100, money % 100) + "&subject=standin";
                    params = new Raw(json("status", "0", "type", 7, "out_order_no", number,
                            "pay_url", json("params", alipay)));
                } else {
                    String nonce = randomString(16);
                    String ts = String.valueOf(System.currentTimeMillis() / 1000);
                    String sign = md5("app_id=wx_standin&mch_id=1000&nonce_str=" + nonce
                            + "&prepay_id=prepay_" + number + "&timestamp=" + ts);
                    params = new Raw(json("status", "0", "type", 8, "out_order_no", number,
                            "pay_url", new Raw(json("app_id", "wx_standin", "mch_id", "1000",
                                    "prepay_id", "prepay_" + number, "nonce_str", nonce,
                                    "timestamp", ts, "sign", sign))));
                }
                return ok("orderNumber", number, "channelResParams", params);
            }
            case "4":
                return Boolean.TRUE.equals(orders.get(f.getOrDefault("orderNumber", "")))
                        ? ok("message", "支付成功") : fail("未支付");
            default:
                return fail("未知请求");
        }
    }

    /** The game's order server; the sign may match the decoded or the raw (unencoded) values. */
    private synchronized String orderServer(Map<String, String> f, Map<String, String> raw) {
        if (!signOk(f) && !signOk(raw)) return fail("签名错误");
        String number = "U" + (++counter);
        orders.put(number, false);
        return ok("orderNumber", number);
    }

    private boolean signOk(Map<String, String> f) {
        String plain = "username=" + f.getOrDefault("username", "") + "&cpOrderId=" + f.getOrDefault("cpOrderId", "")
                + "&roleId=" + f.getOrDefault("roleid", "") + "&money=" + f.getOrDefault("money", "")
                + "&currency=" + f.getOrDefault("currency", "") + orderKey;
        return md5(plain).equals(f.get("sign"));
    }

    private String issueSid(String user) {
        String sid = randomString(32);
        sids.put(user, sid);
        return sid;
    }

    private String sendCode(String msisdn) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        sent.put(msisdn, code);
        return code;
    }

    /** The account bound to this phone, or null (an empty phone is never bound). */
    private String accountOf(String msisdn) {
        return msisdn.isEmpty() ? null : phones.entrySet().stream()
                .filter(e -> msisdn.equals(e.getValue())).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    private String newUsername() {
        String name;
        do {
            name = "ym" + (100000 + (++counter) % 900000);
        } while (passwords.containsKey(name));
        return name;
    }

    private String newPassword() {
        String pw;
        do {
            pw = randomString(8);
        } while (!pw.matches(".*[a-zA-Z].*") || !pw.matches(".*[0-9].*"));
        return pw;
    }

    private String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        return sb.toString();
    }

    private static Map<String, String> form(String body, boolean decode) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode ? urlDecode(k) : k, decode ? urlDecode(v) : v);
        }
        return map;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(d);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String ok(Object... kv) {
        Object[] all = new Object[kv.length + 2];
        all[0] = "status";
        all[1] = 1;
        System.arraycopy(kv, 0, all, 2, kv.length);
        return json(all);
    }

    private static String fail(String message) {
        return json("status", 0, "message", message);
    }

    /** Writes {"k":v,...}; strings are quoted and escaped, numbers and {@link Raw} are written as is. */
    private static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            quote(sb, (String) kv[i]).append(':');
            Object v = kv[i + 1];
            if (v instanceof Raw r) sb.append(r.json());
            else if (v instanceof Number) sb.append(v);
            else quote(sb, String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"');
    }
}
