/*
 * Keeps the table of permissions and special settings the app asks for, and answers three things
 * for each entry id: whether it is on, which settings screen turns it on (intent), and what the
 * user should do there (hint). json() filters ALL by the comma-separated pack names it is given.
 * It adds the restricted-settings entry only when a requested notification-reading or sleep-lock
 * entry is off, and emits each item with its current state in ALL order. Every check leans towards
 * reporting on when it cannot decide.
 */
package app.meldetia;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 앱이 요청하는 권한·특수 권한 목록과, 켜졌는지 확인하고 설정 화면으로 보내는 일을 모아 둔다.
final class Perms {

    // 한 항목: 무엇이 필요한지·왜·어느 묶음에 속하는지.
    // perm 이 null 이면 특수 권한(설정을 손으로 켜는 종류)이고, 아니면 시스템이 직접 따지는 권한이다.
    static final class Item {
        /**
         * Key shared by find, on, intent and hint; ids those switches do not list fall to their
         * default branches.
         */
        final String id;
        final String pack;   // 빈 문자열이면 항상, "*" 면 조건에 따라, 그 밖엔 해당 묶음이 있을 때 보인다
        final String title;  // 화면에 크게 뜨는 이름
        final String why;    // 짧은 설명
        /**
         * Decided when the class loads: notify carries POST_NOTIFICATIONS only on API 33 and up,
         * so below that it is null and on() routes it through the notify switch case instead of
         * checkSelfPermission.
         */
        final String perm;   // null = 특수 권한(id 로 분기)
        Item(String id, String pack, String title, String why, String perm) {
            this.id = id;
            this.pack = pack;
            this.title = title;
            this.why = why;
            this.perm = perm;
        }
    }

    // json() 이 내보내는 순서다
    static final Item[] ALL = new Item[]{
            new Item("notify", "",
                    "\uD83D\uDD14 알림",
                    "앱이 알림을 띄워요(승인·새 버전·「기록할까요?」). 안 켜도 기록은 쓸 수 있어요",
                    Build.VERSION.SDK_INT >= 33 ? "android.permission.POST_NOTIFICATIONS" : null
            ),
            new Item("battery", "",
                    "\uD83D\uDD0B 배터리 아끼기에서 빼기",
                    "앱을 안 열어도 15분마다 새 소식을 확인해요. 안 켜도 기록은 쓸 수 있어요",
                    null
            ),
            new Item("calendar", "업무",
                    "\uD83D\uDCC5 캘린더 보기",
                    "폰 캘린더의 오늘 일정(제목·시간)을 읽어 마을과 「오늘」에 보여 줘요. 안 켜도 할 일은 쓸 수 있어요",
                    "android.permission.READ_CALENDAR"
            ),
            new Item("mic", "",
                    "\uD83C\uDFA4 마이크",
                    "잠금화면 앞 ＋ 수집에서 말한 것을 폰의 음성 인식이 글로 바꿔 적어요(여기서는 소리를 저장하지 않아요). 위젯 \uD83C\uDF99 녹음도 이 허락을 써요. 안 켜도 쳐서 적을 수 있어요",
                    "android.permission.RECORD_AUDIO"
            ),
            new Item("phone", "관계",
                    "\uD83D\uDCDE 통화가 끝났는지 알기",
                    "통화가 끝난 때를 알아 누구와 했는지 물어요. 안 켜도 사람·메모 기록은 쓸 수 있어요",
                    "android.permission.READ_PHONE_STATE"
            ),
            new Item("calllog", "관계",
                    "\uD83D\uDCDE 통화 기록 읽기",
                    "번호·방향·시각·길이를 읽어요. 녹음·통화 내용은 안 읽어요. 안 켜도 사람·메모 기록은 쓸 수 있어요",
                    "android.permission.READ_CALL_LOG"
            ),
            new Item("contacts", "관계",
                    "\uD83D\uDC64 연락처",
                    "이름·번호를 읽어 이름을 보여 주고 빈 번호를 골라요. 등록한 사람의 이름은 폰 연락처와 서로 맞춰요. 안 켜도 사람·메모 기록은 쓸 수 있어요",
                    "android.permission.READ_CONTACTS"
            ),
            new Item("overlay", "관계",
                    "\uD83E\uDE9F 다른 앱 위에 표시",
                    "통화가 끝나면 작은 창으로 물어요. 안 켜면 알림으로 물어요",
                    null // 특수 권한 — 다른 앱 위에 표시
            ),
            new Item("finNotice", "재정",
                    "\uD83D\uDCB3 은행·카드 알림 읽기",
                    "은행·카드 알림에서 금액·종류·가게 이름만 읽어 「기록할까요?」를 물어요. 계좌번호·잔액은 저장하지 않아요. 안 켜도 손으로 장부를 쓸 수 있어요",
                    null // 특수 권한 — 알림 접근
            ),
            new Item("sleepLock", "건강",
                    "\uD83C\uDF19 취침 잠금",
                    "「잘게요」 뒤에 폰을 잠가요(접근성에서 켜요). 안 켜도 기상·운동·식단 기록은 쓸 수 있어요",
                    null // 특수 권한 — 접근성
            ),
            // 제한된 설정이 풀려야 알림 읽기·취침 잠금을 켤 수 있다
            new Item("restricted", "*",
                    "\uD83D\uDD13 제한된 설정 허용",
                    "받아서 깐 앱은 이것을 눌러야 위의 알림 읽기·취침 잠금이 켜져요 (앱 정보 → 오른쪽 위 ⋮)",
                    null
            ),
    };

    private Perms() {
    }

    /**
     * Linear scan of ALL returning the first item whose id equals the argument, case-sensitive; an
     * unknown id or null gives null, which on() treats as granted.
     */
    static Item find(String id) {
        for (Item it : ALL) {
            if (it.id.equals(id)) {
                return it;
            }
        }
        return null;
    }

    /**
     * Installed-package probe: getPackageInfo throws when the package is absent, and any
     * exception, not only that one, is read as not installed.
     */
    private static boolean has(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 이 항목이 켜졌나. 모르는 id 이거나 확인 중 예외가 나면 켜진 것으로 본다.
    static boolean on(Context c, String id) {
        try {
            Item it = find(id);
            if (it == null) {
                return true;
            }
            // 관계 앱이 따로 깔려 있으면 관계 묶음의 권한은 여기서 묻지 않는다
            if ("관계".equals(it.pack) && has(c, "app.relrecord")) {
                return true;
            }
            // Runtime permissions are answered by the system; special entries, whose perm is null,
            // fall through to the switch by id.
            if (it.perm != null) {
                return c.checkSelfPermission(it.perm)
                        == PackageManager.PERMISSION_GRANTED;
            }
            switch (id) {
                case "notify": {
                    return Updater.notificationsOn(c);
                }
                case "battery": {
                    PowerManager pm = c.getSystemService(PowerManager.class);
                    // A device without a PowerManager service is treated as exempt, so the battery
                    // entry is not shown as off there.
                    return pm == null || pm.isIgnoringBatteryOptimizations(c.getPackageName());
                }
                case "overlay": {
                    return Settings.canDrawOverlays(c);
                }
                case "restricted": {
                    return restrictedOk(c);
                }
                case "finNotice": {
                    // 켜진 알림 리스너 목록에 은행·카드 알림 서비스가 있는지 본다
                    String flat = Settings.Secure.getString(c.getContentResolver(),
                            "enabled_notification_listeners");
                    // The setting lists enabled listener components; matching on the slash plus
                    // class name accepts that class under any package name.
                    return flat != null
                            && flat.contains("/app.dradelio.fin.FinNotice");
                }
                case "sleepLock": {
                    // 켜진 접근성 서비스 목록에 이 앱의 잠금 서비스가 있는지 본다
                    String enabled = Settings.Secure.getString(c.getContentResolver(),
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                    return enabled != null
                            && enabled.contains(c.getPackageName() + "/")
                            && enabled.contains("LockService");
                }
                default: {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure during the checks above reports on, so a state that cannot be read is
            // shown as granted rather than missing.
            return true;
        }
    }

    // 제한된 설정이 풀렸나. 33 미만이거나 확인에 실패하면 풀린 것으로 본다.
    private static boolean restrictedOk(Context c) {
        // The restricted-settings app op is only checked on API 33 and up; older releases always
        // pass.
        if (Build.VERSION.SDK_INT < 33) {
            return true;
        }
        try {
            // Checks the op, given by its string name, for this app's own uid and package; a null
            // AppOpsManager throws here, and the Throwable catch turns that into true.
            int mode = c.getSystemService(AppOpsManager.class)
                    .unsafeCheckOpNoThrow(
                            "android:access_restricted_settings",
                            android.os.Process.myUid(), c.getPackageName()
                    );
            // MODE_DEFAULT counts as allowed alongside MODE_ALLOWED; any other mode, such as
            // MODE_IGNORED or MODE_ERRORED, returns false.
            return mode == AppOpsManager.MODE_ALLOWED
                    || mode == AppOpsManager.MODE_DEFAULT;
        } catch (Throwable e) {
            return true;
        }
    }

    // 보여 줄 항목들의 상태를 JSON 배열로. packs 는 쉼표로 구분한 묶음 이름들이다.
    static String json(Context c, String packs) {
        // Split without trimming: packs "재정,건강" gives both names, but "재정, 건강" gives " 건강", which
        // matches no pack; null or empty yields [""], so only always-shown items appear.
        List<String> got = Arrays.asList((packs == null ? "" : packs).split(","));
        // 재정 묶음의 알림 읽기나 건강 묶음의 취침 잠금이 꺼져 있으면 제한된 설정 항목도 보인다
        boolean wantRestricted =
                (got.contains("재정") && !on(c, "finNotice"))
                || (got.contains("건강") && !on(c, "sleepLock"));
        JSONArray arr = new JSONArray();
        for (Item it : ALL) {
            // Each item is built in its own try, so a failure in one check or put drops only that
            // item from the array.
            try {
                boolean show;
                // The "*" item needs both a pack that wants it and its own state being off; once
                // restricted settings are allowed it leaves the list.
                if ("*".equals(it.pack)) {
                    if (!wantRestricted) {
                        continue;
                    }
                    show = !on(c, it.id);
                } else {
                    // Example: packs "관계" gives notify, battery, mic, phone, calllog, contacts and
                    // overlay; calendar, finNotice and sleepLock belong to other packs, and
                    // restricted is skipped because neither 재정 nor 건강 was asked for.
                    show = it.pack.isEmpty() || got.contains(it.pack);
                }
                if (!show) {
                    continue;
                }
                JSONObject o = new JSONObject();
                o.put("id", it.id);
                // The "*" marker stays internal; the output sends an empty pack, as for
                // always-shown items.
                o.put("pack", "*".equals(it.pack) ? "" : it.pack);
                o.put("title", it.title);
                o.put("why", it.why);
                // State is read again here, so for the restricted item this is a second on() call
                // after the one that decided to show it.
                o.put("on", on(c, it.id));
                arr.put(o);
            } catch (Exception ignored) {
            }
        }
        return arr.toString();
    }

    // 해당 설정 화면으로 보내는 인텐트
    static Intent intent(Context c, String id) {
        String pkg = c.getPackageName();
        Uri self = Uri.parse("package:" + pkg);
        switch (id) {
            case "notify": {
                return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
            }
            case "battery": {
                return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, self);
            }
            case "overlay": {
                return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, self);
            }
            case "finNotice": {
                // Listener and accessibility settings open as system-wide lists, not on this app,
                // which is why hint() names the entry to switch on.
                return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            }
            case "sleepLock": {
                return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }
            default: {
                // 그 밖엔 앱 정보 화면
                return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, self);
            }
        }
    }

    // 설정 화면에서 할 일을 한 줄로
    static String hint(String id) {
        // Uses the same ids as intent(); restricted has its own text here although intent() sends
        // it to the default details screen.
        switch (id) {
            case "notify": {
                return "알림을 켜고 뒤로 오세요";
            }
            case "battery": {
                return "「허용」을 눌러 주세요";
            }
            case "overlay": {
                return "「라이프 RPG」를 켜고 뒤로 오세요";
            }
            case "finNotice": {
                return "「라이프 RPG · 은행·카드 알림」을 켜고 뒤로 오세요";
            }
            case "sleepLock": {
                return "「설치된 앱」 → 「라이프 RPG 취침 잠금」을 켜고 뒤로 오세요";
            }
            case "restricted": {
                return "오른쪽 위 ⋮ → 「제한된 설정 허용」을 누르고 뒤로 오세요";
            }
            default: {
                return "「권한」에서 허용하고 뒤로 오세요";
            }
        }
    }
}
