/*
 * Sends form-encoded POST requests to the login server, starting one new thread per call, and
 * returns a ResultInfo through a Handler on the main looper. Each public method only picks a path
 * and lays out name/value pairs. post reads the server base address from resources on the caller's
 * thread, and request builds the body, runs the exchange and maps the JSON reply. Failures never
 * throw to the caller after the thread starts; they become code -1 with a fixed message.
 */
package cn.elrero.gamesdk.core.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import cn.elrero.gamesdk.core.entity.ResultInfo;
import cn.elrero.gamesdk.core.internal.IRequestCallback;
import cn.yyxx.support.ResUtils;

/**
 * 登录服务器的请求：在子线程里 POST，应答 {code, msg, data} 在主线程回调。
 * 服务器地址取自字符串资源 qs_core_server_url。
 */
public class SdkRequest {
    private static final SdkRequest INSTANCE = new SdkRequest();

    public static SdkRequest getInstance() {
        return INSTANCE;
    }

    public void accountLogin(Context context, String userName, String userPwd, IRequestCallback callback) {
        post(context, "/user/login", callback, "userName", userName, "userPwd", userPwd);
    }

    public void registerUser(Context context, String userName, String userPwd, IRequestCallback callback) {
        post(context, "/user/register", callback, "userName", userName, "userPwd", userPwd);
    }

    public void guestLogin(Context context, IRequestCallback callback) {
        // A guest login sends an empty body, because request's pairing loop runs zero times.
        post(context, "/user/guest", callback);
    }

    public void mobileLogin(Context context, String mobile, String code, String type, IRequestCallback callback) {
        post(context, "/user/mobile", callback, "mobile", mobile, "code", code, "type", type);
    }

    public void autoLogin(Context context, String loginToken, IRequestCallback callback) {
        post(context, "/user/auto", callback, "loginToken", loginToken);
    }

    public void getCaptchaCode(Context context, String mobile, String type, IRequestCallback callback) {
        post(context, "/sms/send", callback, "mobile", mobile, "type", type);
    }

    /**
     * params alternate name and value, and request's loop drops an odd trailing name. The resource
     * lookup runs here on the calling thread, so a failure there reaches the caller directly
     * instead of becoming code -1.
     */
    private void post(Context context, final String path, final IRequestCallback callback, final String... params) {
        final String server = context.getString(ResUtils.getResId(context, "qs_core_server_url", "string"));
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ResultInfo result = request(server + path, params);
                // Posting to the main looper means callback runs on the UI thread even though the
                // exchange ran on a worker thread. callback is called without a null check.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }
        }).start();
    }

    private ResultInfo request(String url, String... params) {
        ResultInfo result = new ResultInfo();
        try {
            StringBuilder body = new StringBuilder();
            // Example: the params (userName, "a b", userPwd, "x&y") give
            // userName=a+b&userPwd=x%26y. Only values are URL-encoded; names are appended as they
            // are.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null value is sent as an empty value, not as the text null.
                String value = params[i + 1] == null ? "" : params[i + 1];
                body.append(params[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 10 seconds; a timeout throws and lands in the catch as code -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws on an HTTP error status, so non-2xx replies also become code
            // -1 and their body is never read.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // A reply without a code field counts as -1, which means failure.
            result.code = json.optInt("code", -1);
            result.msg = json.optString("msg");
            // data may be an object, an array or a scalar; toString keeps it as JSON text, and a
            // missing data field becomes an empty string.
            Object data = json.opt("data");
            result.data = data == null ? "" : data.toString();
        } catch (Exception e) {
            result.code = -1;
            result.msg = "网络连接失败，请稍后重试";
        }
        return result;
    }
}
