/*
 * Records diagnostics for every screen and crash, then sets up push using the build's key.
 */
package app.meldetia;

import android.app.Application;

import app.dradelio.work.Work;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // 진단: 화면 전환·크래시 기록을 남긴다
        Diag.watch(this);
        // 푸시 초기화
        Work.initPush(this, BuildConfig.FIREBASE_API_KEY);
    }
}
