/*
 * Helpers for the work features. cls maps a base component class to the subclass this package
 * registers, scanning the manifest once and caching answers under one lock. The rest detects the
 * standalone app, sets up push and background jobs, stores the session cookie, and refreshes both
 * widgets plus notifications together.
 */
package app.dradelio.work;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/* 업무 기능 모음 */
public final class Work {
    public static final String BASE = "https://tasks-backend.example";
    public static final String STANDALONE = "app.todohub"; /* 독립 실행 앱의 패키지 */

    private Work() {}

    /* 컴포넌트 클래스를 이 앱 매니페스트에서 찾는다 — 그 하위 클래스가 등록돼 있으면 그것을, 없으면 주어진 클래스를 쓴다.
       불러올 수 없는 클래스는 건너뛰고, 결과는 캐시한다. */
    private static final Map<Class<?>, Class<?>> found = new HashMap<>();
    private static java.util.List<Class<?>> mine;
    static Class<?> cls(Context c, Class<?> base) {
        // One lock guards both the cache and the lazy load of mine, so concurrent first calls scan
        // only once.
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
                        // Classes are loaded without running static initializers, and names that
                        // fail to load are skipped.
                        try { v.add(Class.forName(a.name, false, cl)); } catch (Throwable ignored) {}
                    }
                } catch (Exception ignored) {}
                // If the package lookup throws, mine stays empty and every base resolves to itself
                // for the rest of the process.
                mine = v;
            }
            for (Class<?> k : mine) {
                // The first match wins, in the order activities, then receivers, then services.
                if (base.isAssignableFrom(k)) { found.put(base, k); return k; }
            }
            found.put(base, base);
            return base;
        }
    }

    /* 이 앱이 독립 앱이 아니고 독립 앱이 설치돼 있으면 true */
    public static boolean quiet(Context c) {
        if (STANDALONE.equals(c.getPackageName())) return false;
        // getPackageInfo throws when the package is absent, which gives false.
        try { c.getPackageManager().getPackageInfo(STANDALONE, 0); return true; }
        catch (Exception e) { return false; }
    }
    /* FCM을 주어진 API 키로 한 번만 초기화한다 */
    public static void initPush(Context c, String apiKey) {
        try {
            // A null or empty key, or an existing FirebaseApp, returns early, so repeat calls do
            // nothing.
            if (apiKey == null || apiKey.isEmpty() || !com.google.firebase.FirebaseApp.getApps(c).isEmpty()) return;
            com.google.firebase.FirebaseApp.initializeApp(c, new com.google.firebase.FirebaseOptions.Builder()
                .setProjectId("YOUR_PROJECT_ID")
                .setApplicationId("YOUR_APPLICATION_ID")
                .setGcmSenderId("YOUR_GCM_SENDER_ID")
                .setApiKey(apiKey).build());
        } catch (Exception ignored) {}
    }

    /* 알림 채널 + 백그라운드 작업 예약 + 푸시 토큰 요청 */
    public static void start(Context c) {
        // All three steps share one try, so a failure in one skips the steps after it.
        try { Notifier.channels(c); Notifier.scheduleJob(c); Notifier.requestPushToken(c.getApplicationContext()); } catch (Exception ignored) {}
    }

    /* 로그인 여부는 저장된 쿠키로 본다 */
    public static boolean signedIn(Context c) { return Api.hasCookie(c); }
    public static void useCookie(Context c, String pair) {
        if (pair == null || !pair.startsWith("hs=")) return;
        Api.setCookie(c, pair);
        /* WebView 쿠키 저장소에도 같은 세션 쿠키를 넣는다 */
        try {
            android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            // Max-Age 2592000 seconds is 30 days (60*60*24*30).
            cm.setCookie(Work.BASE, pair + "; Path=/; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax");
            cm.flush();
        } catch (Exception ignored) {}
    }

    public static void refresh(Context c) {
        // notifyChanged already reloads CalWidget's data, and refreshAll then rebuilds its views
        // as well.
        TaskWidget.notifyChanged(c);
        CalWidget.refreshAll(c);
        new Thread(() -> Notifier.syncNow(c.getApplicationContext())).start();
    }
}
