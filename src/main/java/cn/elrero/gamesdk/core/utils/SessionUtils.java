/*
 * Keeps saved logins as one JSON array string in a private SharedPreferences file, newest first.
 * Every public call reads the whole list with load and changes it in memory; writes then rewrite
 * it with store. Nothing is cached, so separate screens always see the same data. init must run
 * before any other call, because preferences uses the stored context.
 */
package cn.elrero.gamesdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import cn.elrero.gamesdk.base.utils.Logger;
import cn.elrero.gamesdk.core.entity.Session;

/**
 * 本地会话，按最近登录排在前面，存于应用的 SharedPreferences
 */
public class SessionUtils {
    private static final SessionUtils INSTANCE = new SessionUtils();
    /**
     * The application context, so holding it in the singleton does not keep an activity alive.
     */
    private Context context;

    public static SessionUtils getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 同一 openId 的旧会话被替换；新会话没有的用户名和密码沿用旧的
     */
    public void saveSession(Session session) {
        ArrayList<Session> sessions = load();
        Iterator<Session> it = sessions.iterator();
        while (it.hasNext()) {
            Session old = it.next();
            // Every match is removed, not just the first, so duplicates collapse into the single
            // new entry. Example: stored [A, B, C], saving B gives [B, A, C].
            if (old.openId != null && old.openId.equals(session.openId)) {
                // Only null is filled in from the older entry; an empty string is kept as given.
                if (session.userName == null) {
                    session.userName = old.userName;
                }
                if (session.userPwd == null) {
                    session.userPwd = old.userPwd;
                }
                it.remove();
            }
        }
        sessions.add(0, session);
        store(sessions);
    }

    public Session getLocalLastSession() {
        ArrayList<Session> sessions = load();
        // Returns null when nothing is saved or when no entry could be parsed.
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    public ArrayList<Session> getLocalSessionLimit3() {
        ArrayList<Session> sessions = load();
        // Returns a copy of at most the first three entries, so changing the result does not
        // affect the loaded list; an empty store gives an empty list.
        return new ArrayList<>(sessions.subList(0, Math.min(3, sessions.size())));
    }

    public void removeSession(String openId) {
        ArrayList<Session> sessions = load();
        Iterator<Session> it = sessions.iterator();
        while (it.hasNext()) {
            // Removes every entry with this openId. load never gives a null openId, because
            // optString defaults to an empty string.
            if (it.next().openId.equals(openId)) {
                it.remove();
            }
        }
        store(sessions);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("qs_core_sessions", Context.MODE_PRIVATE);
    }

    private ArrayList<Session> load() {
        ArrayList<Session> sessions = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences().getString("sessions", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Session session = new Session();
                session.openId = json.optString("openId");
                // The null default keeps a missing name or password as null, which saveSession
                // treats as absent and fills from the older entry.
                session.userName = json.optString("userName", null);
                session.userPwd = json.optString("userPwd", null);
                session.loginToken = json.optString("loginToken");
                session.loginType = json.optInt("loginType");
                sessions.add(session);
            }
        } catch (JSONException e) {
            Logger.d("本地会话读取失败");
        }
        return sessions;
    }

    private void store(ArrayList<Session> sessions) {
        JSONArray array = new JSONArray();
        try {
            for (Session session : sessions) {
                JSONObject json = new JSONObject();
                json.put("openId", session.openId);
                json.put("userName", session.userName);
                json.put("userPwd", session.userPwd);
                json.put("loginToken", session.loginToken);
                json.put("loginType", session.loginType);
                array.put(json);
            }
        } catch (JSONException e) {
            Logger.d("本地会话保存失败");
        }
        // apply writes to disk asynchronously, but later load calls in the same process see the
        // new value at once.
        preferences().edit().putString("sessions", array.toString()).apply();
    }
}
