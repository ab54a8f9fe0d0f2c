/*
 * Part of the stand-in server (see Server): rpg-web.example, the main screen's web page. "/" is the
 * plainest page that reaches every Native bridge method of MainActivity; "/app-CODE.apk" serves the
 * "rpg" data's release.apk text as the update's APK while CODE is release.version_code.
 */
package standin;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PageHost implements Server.Host {
    private static final String PAGE = "<!doctype html><html lang=ko><meta charset=utf-8>"
            + "<meta name=viewport content='width=device-width'><title>마을</title><body>"
            + "<p>웹 토큰: <b id=wt></b> · 앱 토큰: <b id=at></b></p>"
            + "<p><input id=tok placeholder=토큰><button onclick=\"Native.setToken(v('tok'));show()\">로그인</button>"
            + "<button onclick=\"Native.logout(false);\">로그아웃</button></p>"
            + "<p><input id=nick placeholder=별명><button onclick=\"Native.setWait(v('nick'))\">가입 신청</button></p>"
            + "<p><textarea id=sum placeholder='{\"owner\":false,\"packs\":{\"work\":\"open\"}}'></textarea>"
            + "<button onclick=\"Native.setSummary(v('sum'))\">요약 저장</button></p>"
            + "<p><button onclick=\"Native.work(false)\">업무</button><button onclick=\"Native.work(true)\">맡기기</button>"
            + "<button onclick=\"Native.quick()\">＋</button><button onclick=\"Native.spirit('')\">영성</button>"
            + "<button onclick=\"Native.voice()\">🎙</button><button onclick=\"Native.rel()\">관계</button>"
            + "<button onclick=\"Native.finSetup()\">은행·카드 알림</button>"
            + "<button onclick=\"out(Native.finPending())\">기다리는 알림</button>"
            + "<button onclick=\"Native.report()\">진단 보내기</button></p>"
            + "<p><input id=packs value='업무,관계,재정,건강'><button onclick=\"perms()\">권한</button></p>"
            + "<p><button onclick=\"hc()\">건강 상태</button><button onclick=\"Native.hcAsk()\">건강 권한 요청</button>"
            + "<button onclick=\"Native.hcSettings()\">건강 권한 설정</button>"
            + "<button onclick=\"out(Native.hcSessions(Date.now()-7*864e5))\">최근 7일 운동</button></p>"
            + "<div id=perms></div><pre id=out></pre><script>"
            + "function v(id){return document.getElementById(id).value}"
            + "function out(t){document.getElementById('out').textContent=t}"
            + "function show(){document.getElementById('wt').textContent=localStorage.getItem('rpg_token')||'-';"
            + "document.getElementById('at').textContent=Native.token()?'있음':'없음'}"
            + "function perms(){var d=document.getElementById('perms');d.innerHTML='';"
            + "JSON.parse(Native.perms(v('packs'))).forEach(function(p){var b=document.createElement('button');"
            + "b.textContent=(p.on?'✅ ':'⬜ ')+p.title;b.title=p.why;b.onclick=function(){Native.openPerm(p.id)};"
            + "d.appendChild(b)})}"
            + "function hc(){out('사용 가능: '+Native.hcAvailable()+' · 권한: '+Native.hcGranted()"
            + "+' · 백그라운드 읽기: '+Native.hcBackground())}"
            + "document.addEventListener('visibilitychange',function(){if(!document.hidden)hc()});"
            + "show()</script></body></html>";

    @Override
    public Server.Reply handle(Server.Request r, Server s) {
        if (r.path.equals("/")) return new Server.Reply(200, PAGE.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        JSONObject rel = s.data("rpg").optJSONObject("release");
        if (rel != null && r.path.equals("/app-" + rel.optInt("version_code") + ".apk") && rel.has("apk"))
            return new Server.Reply(200, rel.optString("apk").getBytes(StandardCharsets.UTF_8),
                    "application/vnd.android.package-archive");
        return Server.Reply.text(404, "not here");
    }
}
