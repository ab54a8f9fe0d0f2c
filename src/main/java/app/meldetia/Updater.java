/*
 * Keeps the app up to date outside any store. notifyIfNew asks the RPG server for the newest
 * version and posts one notice per newer version; tapping it opens MainActivity with EXTRA_UPDATE,
 * which runs install on a background thread. install downloads the APK into a PackageInstaller
 * session and commits it with a broadcast to UpdateReceiver, which gets the session's status. All
 * update notices share one id, so a later one replaces the earlier.
 */
package app.meldetia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** 새 판 확인·설치와 그 알림. */
final class Updater {
    /** MainActivity 가 이 extra 를 받으면 설치를 시작한다. */
    static final String EXTRA_UPDATE = "update";
    private static final String CH = "update";
    private static final int NOTE = 2150;

    private Updater() {}

    // 누르면 앱(마을)을 여는 인텐트.
    static PendingIntent openApp(Context c) {
        return PendingIntent.getActivity(c, 1, new Intent(c, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // 누르면 앱을 열고 설치를 시작하는 인텐트. 요청 코드를 openApp 과 달리 해 extra 가 섞이지 않게 한다.
    private static PendingIntent installTap(Context c) {
        return PendingIntent.getActivity(c, 2, new Intent(c, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(EXTRA_UPDATE, true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void notify(Context c, String title, String text, PendingIntent tap) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH, "새 버전",
                NotificationManager.IMPORTANCE_DEFAULT));
        Notification n = new Notification.Builder(c, CH)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(tap)
                .setAutoCancel(true).build();
        try { nm.notify(NOTE, n); } catch (SecurityException ignored) {}
    }

    // 설치가 안 됐다. 누르면 다시 시도한다.
    static void failed(Context c, int status, String msg) {
        notify(c, "업데이트하지 못했어요",
                (msg == null || msg.isEmpty() ? "설치 오류 " + status : msg) + " — 눌러서 다시 시도",
                installTap(c));
    }

    static boolean notificationsOn(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        return nm == null || nm.areNotificationsEnabled();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("rpg-update", Context.MODE_PRIVATE);
    }

    // 서버의 최신 판이 이 판보다 새로우면, 판마다 한 번만 알린다. 실패는 조용히 넘긴다.
    static void notifyIfNew(Context c) {
        try {
            Net.Result r = Net.rpc("rpg_version", "{}");
            if (r.status != 200) return;
            JSONObject o = new JSONObject(r.body);
            int code = o.optInt("version_code");
            String url = o.optString("url", "");
            if (code <= BuildConfig.VERSION_CODE || url.isEmpty()) return;
            SharedPreferences p = prefs(c);
            if (p.getInt("told", 0) == code) return;
            p.edit().putInt("told", code).putString("url", url).apply();
            notify(c, "새 버전이 있어요", "판 " + o.optString("version_name", String.valueOf(code))
                    + " — 눌러서 업데이트하세요", installTap(c));
        } catch (Exception ignored) {}
    }

    // 알린 판의 APK 를 받아 설치 세션에 쓰고 커밋한다. 결과는 UpdateReceiver 로 온다. 메인 스레드 밖에서 부른다.
    static void install(Context c) {
        String url = prefs(c).getString("url", "");
        if (url.isEmpty()) return;
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        int id = -1;
        PackageInstaller.Session s = null;
        HttpURLConnection h = null;
        try {
            PackageInstaller.SessionParams sp =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sp.setAppPackageName(c.getPackageName());
            id = pi.createSession(sp);
            s = pi.openSession(id);
            h = (HttpURLConnection) new URL(url).openConnection();
            h.setConnectTimeout(10_000);
            h.setReadTimeout(60_000);
            if (h.getResponseCode() != 200) throw new java.io.IOException("HTTP " + h.getResponseCode());
            try (InputStream in = h.getInputStream();
                 OutputStream out = s.openWrite("base.apk", 0, -1)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                s.fsync(out);
            }
            // 설치기가 상태 extra 를 채워 넣으므로 바뀔 수 있는 인텐트여야 한다.
            PendingIntent back = PendingIntent.getBroadcast(c, id,
                    new Intent(c, UpdateReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            s.commit(back.getIntentSender());
            s.close();
        } catch (Exception e) {
            // 받다가 끊기면 세션을 버리고 실패로 알린다.
            if (s != null) try { s.abandon(); } catch (Exception ignored) {}
            failed(c, PackageInstaller.STATUS_FAILURE, "새 버전을 받지 못했어요");
        } finally {
            if (h != null) h.disconnect();
        }
    }
}
