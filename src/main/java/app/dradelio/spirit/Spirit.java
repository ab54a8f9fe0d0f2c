/*
 * Helpers for the spirit features. cls maps a base component class to the subclass the hosting
 * app registers in its manifest, scanning it once and caching answers under one lock. The session
 * is the pr= cookie of the spirit site, kept in the WebView cookie store so the screen and the
 * native requests share it; save posts one record with that cookie.
 */
package app.dradelio.spirit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/* 영성 기능 모음 */
public final class Spirit {
    public static final String BASE = "https://spirit-sync.example";

    private Spirit() {}

    /* 컴포넌트 클래스를 이 앱 매니페스트에서 찾는다 — 하위 클래스가 등록돼 있으면 그것을, 없으면 주어진 클래스를 쓴다. 결과는 캐시한다. */
    private static final Map<Class<?>, Class<?>> found = new HashMap<>();
    private static java.util.List<Class<?>> mine;
    static Class<?> cls(Context c, Class<?> base) {
        synchronized (found) {
            Class<?> r = found.get(base);
            if (r != null) return r;
            if (mine == null) {
                java.util.List<Class<?>> v = new java.util.ArrayList<>();
                try {
                    PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(),
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
                            | PackageManager.MATCH_DISABLED_COMPONENTS);
                    java.util.List<android.content.pm.ComponentInfo> ci = new java.util.ArrayList<>();
                    if (pi.activities != null) java.util.Collections.addAll(ci, pi.activities);
                    if (pi.receivers != null) java.util.Collections.addAll(ci, pi.receivers);
                    if (pi.services != null) java.util.Collections.addAll(ci, pi.services);
                    ClassLoader cl = c.getClassLoader();
                    for (android.content.pm.ComponentInfo a : ci) {
                        try { v.add(Class.forName(a.name, false, cl)); } catch (Throwable ignored) {}
                    }
                } catch (Exception ignored) {}
                mine = v;
            }
            for (Class<?> k : mine) {
                if (base.isAssignableFrom(k)) { found.put(base, k); return k; }
            }
            found.put(base, base);
            return base;
        }
    }

    /* 웹 쿠키 저장소에 pr= 세션 쿠키가 있으면 로그인된 것으로 본다 */
    public static boolean signedIn() {
        try {
            String all = android.webkit.CookieManager.getInstance().getCookie(BASE);
            if (all == null) return false;
            for (String p : all.split(";")) if (p.trim().startsWith("pr=") && p.trim().length() > 3) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /* 받아 온 세션 쿠키(pr=...)를 웹 쿠키 저장소에 넣는다 */
    public static void useCookie(String pair) {
        if (pair == null || !pair.startsWith("pr=")) return;
        try {
            android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            cm.setCookie(BASE, pair + "; Path=/; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax");
            cm.flush();
        } catch (Exception ignored) {}
    }

    /* 기록 하나를 서버에 남긴다. HTTP 상태 코드를, 연결조차 못 하면 -1 을 돌려준다 — 메인 스레드에서 부르지 말 것 */
    static int save(String text, String via) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BASE + "/api/records").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10_000); conn.setReadTimeout(15_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String cookie = android.webkit.CookieManager.getInstance().getCookie(BASE);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(new JSONObject().put("text", text).put("via", via)
                        .put("at", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
            }
            return conn.getResponseCode();
        } catch (Exception e) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
