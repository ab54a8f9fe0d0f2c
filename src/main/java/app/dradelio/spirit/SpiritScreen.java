/*
 * Full-screen WebView on the spirit site. The page is served by the site itself and shares the pr=
 * session cookie with the native requests through the WebView cookie store. The "tab" extra picks
 * the page's tab (for example 묵상 from the timer notification) as a query parameter; a new intent
 * with a tab loads that tab in the open screen. onPageFinished calls onPageReady, the hook the
 * hosting app fills to renew the session. Back walks the page history before closing.
 */
package app.dradelio.spirit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 영성 화면. 영성 사이트를 웹뷰로 띄운다. */
public class SpiritScreen extends Activity {
    /** The renderer-gone handler sets this to null until recreate() builds a new one. */
    protected WebView web;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true);
        ws.setTextZoom(100);   // 시스템 글씨 크기에 휘둘리지 않게
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String u) { onPageReady(); }
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // 렌더러가 죽어도 앱은 살린다 — 화면을 새로 만든다
                try { ViewGroup p = (ViewGroup) v.getParent(); if (p != null) p.removeView(v); v.destroy(); }
                catch (Exception ignored) {}
                web = null; recreate(); return true;
            }
        });
        setContentView(web);
        web.loadUrl(url(getIntent()));
    }

    /** 페이지가 준비됐을 때의 훅 — 하위 클래스가 채운다. */
    protected void onPageReady() {}

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        if (web != null && i.getStringExtra("tab") != null) web.loadUrl(url(i));
    }

    private static String url(Intent i) {
        String tab = i == null ? null : i.getStringExtra("tab");
        if (tab == null || tab.isEmpty()) return Spirit.BASE + "/";
        return Spirit.BASE + "/?tab=" + Uri.encode(tab);
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
