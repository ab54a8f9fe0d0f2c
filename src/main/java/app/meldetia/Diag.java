/*
 * Keeps a rolling diagnostic log in diag.txt in the app's files folder: screen lifecycle events,
 * how each intent launched, and crashes. It then joins that log with device, display, task,
 * exit-reason and logcat details into one text report. watch must run once at process start to
 * install the lifecycle callbacks and the crash handler. Normal lines go through one background
 * thread and crash lines are written at once. LOCK serialises each read-modify-write of the file
 * with the report's read, and the file never holds more than MAX lines, dropping the oldest from
 * the front.
 */
package app.meldetia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 진단 기록 — 화면 생명주기·인텐트 출발방식·크래시를 diag.txt(최신 200줄)에 남기고
 *  report()로 기기 정보·작업 목록·종료 이유·앱 로그와 함께 한 통으로 모은다. */
final class Diag {

    /**
     * With 200 lines stored, adding the 201st drops the oldest.
     */
    private static final int MAX = 200;
    /**
     * Shared by write0 and report, so a report never copies a half-rewritten file.
     */
    private static final Object LOCK = new Object();

    /** 앱 폴더 안의 진단 일기 파일. */
    private static File file(Context c) {
        return new File(c.getApplicationContext().getFilesDir(), "diag.txt");
    }

    /**
     * A single thread keeps queued lines in call order, so the file reads in time order without
     * blocking the caller.
     */
    private static final java.util.concurrent.ExecutorService IO =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /** 한 줄 기록 — 쓰기는 백그라운드 단일스레드(메인을 안 막는다). */
    static void log(Context ctx, String what) {
        // The timestamp is taken at call time, so a line keeps its moment even if the queue delays
        // it. The application context keeps the queued task from holding an Activity.
        final String m = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.KOREA).format(new Date()) + " " + what;
        final Context c = ctx.getApplicationContext();
        // If the executor rejects the task, the line is dropped rather than thrown to the caller.
        try { IO.execute(() -> write0(c, m)); } catch (Exception ignored) {}
    }

    /** 반드시 지금 적는다(백그라운드 안 탐) — 죽기 직전 글이 큐에 고여 사라지는 것 방지. */
    static void logNow(Context ctx, String what) {
        write0(ctx.getApplicationContext(),
                new SimpleDateFormat("MM-dd HH:mm:ss", Locale.KOREA).format(new Date()) + " " + what);
    }

    /** 줄 읽기→추가→넘치는 앞줄 버리기→다시 쓰기. */
    private static void write0(Context c, String m) {
        try {
            synchronized (LOCK) {
                File f = file(c);
                java.util.List<String> lines = f.exists()
                        ? new java.util.ArrayList<>(java.nio.file.Files.readAllLines(
                        f.toPath(), java.nio.charset.StandardCharsets.UTF_8))
                        : new java.util.ArrayList<>();
                // Each write rereads the whole file, appends, trims from the front to MAX, and
                // writes it all back.
                lines.add(m);
                while (lines.size() > MAX) lines.remove(0);
                java.nio.file.Files.write(f.toPath(), lines, java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {}     // 수집 실패가 앱을 죽이면 안 된다
    }

    /** 출발방식(플래그·action) — 절대 던지지 않는다. */
    static String how(Intent in) {
        try { return how0(in); } catch (Exception e) { return "표시 못 읽음"; }
    }
    private static String how0(Intent in) {
        if (in == null) return "표시 없음";
        int fl = in.getFlags();
        // For example, an intent with only FLAG_ACTIVITY_NEW_TASK and action
        // android.intent.action.VIEW gives "flags=0x10000000 새작업 action=VIEW".
        StringBuilder b = new StringBuilder("flags=0x" + Integer.toHexString(fl));
        if ((fl & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) b.append(" 기록에서열림");
        if ((fl & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)             b.append(" 새작업");
        if (in.getAction() != null) b.append(" action=")
                .append(in.getAction().replace("android.intent.action.", ""));
        if (in.getBooleanExtra("lock_front", false)) b.append(" 잠금앞마을");
        return b.toString();
    }

    /** 어느 화면에 떴나 — API30 미만은 모른다. */
    private static String display(Activity a) {
        try {
            // getDisplay exists only from API 30 and can throw when it is unavailable. Both cases
            // end in "화면?".
            if (android.os.Build.VERSION.SDK_INT >= 30 && a.getDisplay() != null)
                return "화면" + a.getDisplay().getDisplayId();
        } catch (Exception ignored) {}
        return "화면?";
    }

    private static String name(Activity a) {
        // Drops the package prefix so lines show short class names. Classes in other packages keep
        // their full name.
        return a.getClass().getName().replace("app.meldetia.", "");
    }

    /** 앱이 켜질 때 한 번 건다. 이후 모든 화면의 생명주기가 여기를 지난다. */
    static void watch(Application app) {
        // 앱 판 번호를 함께 적는다
        log(app, "앱 시작(프로세스 새로 켜짐) 판162");
        // Registering on the Application logs every activity's transitions with no code in each
        // activity.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {
                // 출발방식과 taskId까지 — 인텐트가 어느 작업에서 뜨는지 잡는다.
                // b != null 은 저장된 상태에서 되살린 것.
                log(a, name(a) + " 만듦" + (b != null ? "(되살림)" : "(새로)")
                        + " " + how(a.getIntent()) + " task" + a.getTaskId()
                        + " " + display(a));
            }
            @Override public void onActivityStarted(Activity a) { log(a, name(a) + " 보임 " + display(a)); }
            @Override public void onActivityResumed(Activity a) { log(a, name(a) + " 맨앞"); }
            @Override public void onActivityPaused (Activity a) { log(a, name(a) + " 뒤로"); }
            @Override public void onActivityStopped(Activity a) { log(a, name(a) + " 안보임"); }
            // isFinishing() true면 엑티비티가 스스로 끝낸 것(뒤로/finish()), false면 폰이 치운 것.
            @Override public void onActivityDestroyed(Activity a) {
                log(a, name(a) + " 닫힘" + (a.isFinishing() ? "(끝냄)" : "(폰이 닫음)"));
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        });
        // 크래시 — 예외 + 스택 앞 8줄을 일기에 적고, 원래 처리기로 넘긴다.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured before replacing it, so after logging the crash still
        // goes to it and the process ends as it would have.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            StringBuilder sb = new StringBuilder("앱 고장: ").append(e.getClass().getName());
            StackTraceElement[] st = e.getStackTrace();
            // Keeps at most eight frames. A 30-frame trace logs only its top 8, and a shorter one
            // logs all of its frames.
            for (int i = 0; i < Math.min(8, st.length); i++) sb.append(" | ").append(st[i]);
            // 지금 적는다 — 큐 경유면 죽기 직전 글이 사라진다
            logNow(app, sb.toString());
            // A null previous handler means the crash is logged and nothing else runs.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /** 한 통 보고서 — 기기·화면·작업 목록·종료 이유·진단 기록·앱 로그. */
    static String report(Context c) {
        StringBuilder sb = new StringBuilder();
        sb.append("🩺 라이프 RPG 진단\n");
        sb.append("폰: ").append(android.os.Build.MANUFACTURER).append(' ')
                .append(android.os.Build.MODEL).append(" (").append(android.os.Build.DEVICE).append(")\n");
        sb.append("안드로이드: ").append(android.os.Build.VERSION.RELEASE)
                .append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
        sb.append("빌드: ").append(android.os.Build.DISPLAY).append('\n');
        sb.append("앱 판: ").append(BuildConfig.VERSION_CODE).append('\n');

        // 화면별 실해상도와 상태
        try {
            // Real size includes system bars. State is the raw Display state number.
            DisplayManager dm = c.getSystemService(DisplayManager.class);
            for (Display d : dm.getDisplays()) {
                Point p = new Point();
                d.getRealSize(p);
                sb.append("화면").append(d.getDisplayId()).append(": ")
                        .append(p.x).append('x').append(p.y)
                        .append(" 상태").append(d.getState()).append('\n');
            }
        } catch (Exception e) {
            sb.append("화면 정보 못 읽음\n");
        }

        // 지금 작업들에 뭐가 들었나
        sb.append("\n[작업 목록]\n");
        try {
            ActivityManager am = c.getSystemService(ActivityManager.class);
            // getAppTasks lists only this app's own tasks, each with its base intent described by
            // how.
            for (ActivityManager.AppTask t : am.getAppTasks()) {
                ActivityManager.RecentTaskInfo i = t.getTaskInfo();
                sb.append("task").append(i.taskId)
                        .append(" 바닥=").append(i.baseActivity == null ? "-" : i.baseActivity.getShortClassName())
                        .append(" 맨위=").append(i.topActivity == null ? "-" : i.topActivity.getShortClassName())
                        .append(" 화면수=").append(i.numActivities)
                        .append(' ').append(how(i.baseIntent)).append('\n');
            }
        } catch (Exception e) {
            sb.append("못 읽음 ").append(e).append('\n');
        }

        // 시스템이 기록한 최근 프로세스 종료 이유(API30+)
        if (Build.VERSION.SDK_INT >= 30) {
            sb.append("\n[앱이 최근에 꺼진 이유]\n");
            try {
                ActivityManager am = c.getSystemService(ActivityManager.class);
                java.text.SimpleDateFormat sdf =
                        new java.text.SimpleDateFormat("MM-dd HH:mm:ss", Locale.KOREA);
                // Null package means this app, pid 0 means every process, and 5 caps the list at
                // the newest records.
                for (ApplicationExitInfo ei : am.getHistoricalProcessExitReasons(null, 0, 5)) {
                    sb.append(sdf.format(new Date(ei.getTimestamp())))
                            .append(" 이유").append(ei.getReason())
                            .append(" 중요도").append(ei.getImportance())
                            .append(' ').append(ei.getDescription() == null ? "" : ei.getDescription())
                            .append('\n');
                }
            } catch (Exception e) {
                sb.append("못 읽음 ").append(e).append('\n');
            }
        }

        sb.append("\n[진단 기록]\n");
        try {
            // Reads under LOCK so a write in progress cannot leave the copy half done.
            synchronized (LOCK) {
                File f = file(c);
                if (f.exists())
                    for (String ln : java.nio.file.Files.readAllLines(f.toPath(),
                            java.nio.charset.StandardCharsets.UTF_8)) sb.append(ln).append('\n');
                else sb.append("없음\n");
            }
        } catch (Exception e) { sb.append("못 읽음\n"); }

        // 앱 로그(logcat) 최대 120줄
        sb.append("\n[앱 로그]\n");
        try {
            // -d dumps and exits instead of following, -t 300 takes only the last 300 lines, and
            // -s silences every tag except those listed at the given priorities.
            Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "300", "-s",
                    "AndroidRuntime:E", "LockFront:*", "ActivityThread:W"});
            int n = 0;
            try {
                try (java.io.BufferedReader br = new java.io.BufferedReader(
                        new java.io.InputStreamReader(p.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                    String ln;
                    // Stops after 120 lines even if logcat sends more. AndroidRuntime lines that
                    // are not stack frames lose their message: "java.lang.IllegalStateException:
                    // bad input" becomes "java.lang.IllegalStateException".
                    while ((ln = br.readLine()) != null && n < 120) {
                        // AndroidRuntime 줄은 예외명만 남긴다(스택줄 ' at '/'\tat'은 그대로).
                        if (ln.contains("AndroidRuntime")
                                && !ln.contains("\tat ") && !ln.contains(" at "))
                            ln = ln.replaceAll("((?:Exception|Error)[A-Za-z]*):.*", "$1");
                        sb.append(ln).append('\n'); n++;
                    }
                }
            } finally {
                // Runs in finally, so the logcat process is stopped even when reading fails.
                p.destroy();
            }
        } catch (Exception e) { sb.append("못 읽음\n"); }
        return sb.toString();
    }
}
