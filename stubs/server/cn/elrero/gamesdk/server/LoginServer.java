// Stand-in for the login server, which can't be had here: a small HTTP server on 127.0.0.1 that
// keeps its users in memory. It answers SdkRequest's calls with {code, msg, data}; codes it sends
// for a phone are kept where its caller can read them, standing in for the phone's SMS inbox.
package cn.elrero.gamesdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class LoginServer implements HttpHandler {
    private static LoginServer running;

    private final Map<String, User> byName = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final Map<String, User> byPhone = new HashMap<>();
    private final Map<String, String> smsInbox = new HashMap<>();
    private final Random random = new Random();
    private int guests = 0;

    private static class User {
        String openId = UUID.randomUUID().toString();
        String name;
        String pwd;
        String token = UUID.randomUUID().toString();
    }

    /** Starts the stand-in on 127.0.0.1:port once for the process and returns it. */
    public static synchronized LoginServer start(int port) throws IOException {
        if (running == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            running = new LoginServer();
            server.createContext("/", running);
            server.start();
        }
        return running;
    }

    /** The last code sent to this phone, or null. */
    public synchronized String smsFor(String phone) {
        return smsInbox.get(phone);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(exchange.getRequestBody());
        JSONObject answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath(), form);
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String path, Map<String, String> form) {
        String name = form.get("userName");
        String pwd = form.get("userPwd");
        String phone = form.get("mobile");
        switch (path) {
            case "/user/register": {
                if (isEmpty(name) || isEmpty(pwd)) {
                    return reply(-1, "账号或密码不能为空", null);
                }
                if (byName.containsKey(name)) {
                    return reply(-1, "账号已存在", null);
                }
                return reply(0, "注册成功", add(name, pwd));
            }
            case "/user/login": {
                User user = byName.get(name);
                if (user == null || !user.pwd.equals(pwd)) {
                    return reply(-1, "账号或密码错误", null);
                }
                return reply(0, "登录成功", user);
            }
            case "/user/guest": {
                guests++;
                return reply(0, "登录成功", add("游客" + guests, UUID.randomUUID().toString()));
            }
            case "/sms/send": {
                if (isEmpty(phone)) {
                    return reply(-1, "手机号不能为空", null);
                }
                smsInbox.put(phone, String.valueOf(100000 + random.nextInt(900000)));
                return reply(0, "验证码已发送", null);
            }
            case "/user/mobile": {
                String code = smsInbox.get(phone);
                if (code == null || !code.equals(form.get("code"))) {
                    return reply(-1, "验证码错误", null);
                }
                smsInbox.remove(phone);
                User user = byPhone.get(phone);
                if (user == null) {
                    user = add(phone, null);
                    byPhone.put(phone, user);
                }
                return reply(0, "登录成功", user);
            }
            case "/user/auto": {
                User user = byToken.get(form.get("loginToken"));
                if (user == null) {
                    return reply(-1, "登录已失效，请重新登录", null);
                }
                return reply(0, "登录成功", user);
            }
            default:
                return reply(-1, "未知请求 " + path, null);
        }
    }

    private User add(String name, String pwd) {
        User user = new User();
        user.name = name;
        user.pwd = pwd;
        byName.put(name, user);
        byToken.put(user.token, user);
        return user;
    }

    private static JSONObject reply(int code, String msg, User user) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
            if (user != null) {
                JSONObject data = new JSONObject();
                data.put("openId", user.openId);
                data.put("userName", user.name);
                data.put("loginToken", user.token);
                json.put("data", data);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static Map<String, String> parse(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
