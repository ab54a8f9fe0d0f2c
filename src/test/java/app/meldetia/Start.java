/*
 * The start (README): runs the c under Robolectric against the stand-in server seeded from
 * stubs/seed.json, signs in through the main screen's bridge as its page would, places the home
 * widgets and prints what they and the notifications show. Run alone with -Dtest=Start; its name
 * keeps it out of the test suite.
 */
package app.meldetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.dradelio.fin.FinWidget;
import app.dradelio.rel.Rel;
import app.dradelio.spirit.Spirit;
import app.dradelio.work.Work;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application c = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        String today = java.time.LocalDate.now(TodayService.SEOUL).toString();
        Server.get().seed(Files.readString(Path.of("stubs/seed.json")).replace("$TODAY", today));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c));
        int main = widgets.createWidget(Widget.class, R.layout.widget);
        int tasks = widgets.createWidget(WorkApp.TaskWidget.class, R.layout.work_widget);
        int cal = widgets.createWidget(WorkApp.CalWidget.class, R.layout.work_cal_widget);
        int fin = widgets.createWidget(FinWidget.class, R.layout.fin_widget);
        int spirit = widgets.createWidget(SpiritApp.Widget.class, R.layout.spirit_record_widget);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== 화면: " + a.getClass().getSimpleName() + " " + shadowOf(a.web).getLastLoadedUrl());
        // 페이지의 로그인 단추가 하는 일: Native.setToken
        Object bridge = shadowOf(a.web).getJavascriptInterface("Native");
        bridge.getClass().getMethod("setToken", String.class).invoke(bridge, "rpg-t1");
        for (int i = 0; i < 100 && !(Work.signedIn(c) && Spirit.signedIn()
                && Rel.signedIn(c)); i++) idle(50);
        System.out.println("== 세션: 업무 " + Work.signedIn(c) + ", 영성 " + Spirit.signedIn()
                + ", 관계 " + Rel.signedIn(c));
        Daily.fetchToday(c);
        Work.refresh(c);
        idle(1500);

        // 목록 행을 먼저 받아 둔다: 위젯 머리(요청·확인 수)는 목록을 만들며 센 값으로 다시 그린다.
        String today0 = rows(TodayService.class), tasks0 = rows(WorkApp.TaskList.class), cal0 = rows(WorkApp.CalList.class);
        Widget.draw(c);
        Work.refresh(c);
        idle(1000);
        show("오늘 위젯", widgets.getViewFor(main), today0);
        show("할 일 위젯", widgets.getViewFor(tasks), tasks0);
        show("캘린더 위젯", widgets.getViewFor(cal), cal0);
        show("가계부 위젯", widgets.getViewFor(fin), "");
        show("영성 위젯", widgets.getViewFor(spirit), "");
        System.out.println("== 알림" + (shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty() ? " (없음)" : ""));
        for (Notification n : shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** A widget's visible texts, then its list rows. */
    private static void show(String title, View w, String rows) {
        StringBuilder b = new StringBuilder();
        texts(w, b);
        System.out.println("== " + title + "\n  " + b + rows);
    }

    /** The rows of a widget list as its RemoteViewsFactory gives them, each as a person sees it. */
    private String rows(Class<? extends RemoteViewsService> list) {
        RemoteViewsService.RemoteViewsFactory f = Robolectric.setupService(list).onGetViewFactory(new Intent());
        f.onDataSetChanged();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < f.getCount(); i++) {
            StringBuilder b = new StringBuilder();
            texts(f.getViewAt(i).apply(c, new FrameLayout(c)), b);
            if (b.length() > 0) out.append("\n  | ").append(b);
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder b) {
        // 목록이 빌 때의 글은 건너뛴다: 여기서는 원격 목록이 붙지 않아 늘 보이기 때문이다.
        if (v.getVisibility() != View.VISIBLE || v.getId() == R.id.empty || v.getId() == R.id.calEmpty) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            b.append(b.length() == 0 ? "" : "  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }
}
