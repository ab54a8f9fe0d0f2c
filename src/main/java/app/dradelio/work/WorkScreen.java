/*
 * Hosts the work web app (https://tasks.example/) in a full-screen WebView. The launching intent
 * picks the page: "assign" opens the form for giving someone a task, "chat" opens that task's
 * conversation, and "write" opens the full writing form; a new intent to a running screen loads
 * its page the same way. onPageReady runs each time a page has finished loading, for subclasses
 * to hook.
 */
package app.dradelio.work;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/* 업무 화면 — 웹 앱을 그대로 띄운다 */
public class WorkScreen extends Activity {
    static final String URL = "https://tasks.example/";

    protected WebView web;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true);
        ws.setTextZoom(100);   // 시스템 글씨 크기에 휘둘리지 않게
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String u) { onPageReady(); }
        });
        setContentView(web);
        web.loadUrl(url(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent in) {
        super.onNewIntent(in);
        setIntent(in);
        if (web != null) web.loadUrl(url(in));
    }

    /* 인텐트 extras → 열 페이지. 맡기기 > 대화 > 쓰기 순으로 하나만 */
    static String url(Intent in) {
        Uri.Builder b = Uri.parse(URL).buildUpon();
        String chat = in.getStringExtra("chat");
        if (in.getBooleanExtra("assign", false)) b.appendQueryParameter("assign", "1");
        else if (chat != null && !chat.isEmpty()) b.appendQueryParameter("chat", chat);
        else if (in.getBooleanExtra("write", false)) b.appendQueryParameter("write", "1");
        return b.build().toString();
    }

    /* 페이지가 준비됐을 때의 훅 — 하위 클래스가 채운다 */
    protected void onPageReady() {}

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
