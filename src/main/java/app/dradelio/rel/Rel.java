/*
 * Entry points of the relationship module for the app that hosts it: start schedules the call-log
 * job, the token decides whether it is signed in, quiet steps aside for the standalone app, cls maps
 * a base component to the subclass the host's manifest registers, and version is the host's own.
 */
package app.dradelio.rel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/** 관계 기능 모음. */
public final class Rel {
    static final String STANDALONE = "app.relrecord";   // 독립 실행 앱의 패키지

    private Rel() {}

    /** 주기 작업을 예약한다. 독립 앱이 있으면 그쪽이 맡는다. */
    public static void start(Context c) {
        if (quiet(c)) return;
        CallJob.schedulePeriodic(c);
    }

    public static boolean signedIn(Context c) { return !Store.get(c).token().isEmpty(); }

    // 새 토큰을 저장하고, 떠 있는 로그인 알림을 거둔다.
    public static void useToken(Context c, String token) {
        Store.get(c).setToken(token);
        if (token != null && !token.isEmpty()) Calls.cancelLoginNotice(c);
    }

    /** 이 앱이 독립 앱이 아니고 독립 앱이 설치돼 있으면 true */
    static boolean quiet(Context c) {
        if (STANDALONE.equals(c.getPackageName())) return false;
        try { c.getPackageManager().getPackageInfo(STANDALONE, 0); return true; }
        catch (Exception e) { return false; }
    }

    /* 컴포넌트 클래스를 이 앱 매니페스트에서 찾는다 — 하위 클래스가 등록돼 있으면 그것을, 없으면 주어진 클래스를. */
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

    /** 이 앱의 버전 이름, 모르면 "". */
    static String version(Context c) {
        try {
            String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (Exception e) { return ""; }
    }
}
