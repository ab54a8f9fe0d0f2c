/*
 * Builds a setup dialog that shows whether notification reading is on and lists every installed
 * launcher app whose package looks like a bank or card app, with each row opening the matching
 * system settings screen. show fills two parallel lists, row texts and row actions, through a
 * rebuild step. That step runs once at start and again whenever the list's window regains focus,
 * so the status text refreshes after the user returns from settings. moneyApps supplies the app
 * rows through FinParse.isMoneyPkg, and howTo shows a second dialog with the steps for turning on
 * notification access.
 */
package app.dradelio.fin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.TreeMap;

/**
 * 알림 읽기(알림 접근)와 은행·카드 앱 알림 설정으로 안내하는 창.
 * 목록의 각 줄을 누르면 해당 설정 화면으로 이동합니다.
 */
public final class FinNoticeSetup {

    private static final int THEME = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

    private FinNoticeSetup() {}

    /**
     * 현재 알림 읽기 상태와 설치된 은행·카드 앱 목록을 다이얼로그로 보여 줍니다.
     */
    public static void show(Activity activity) {
        // No dialog is built for an activity that is already finishing.
        if (activity.isFinishing()) {
            return;
        }
        // rows and acts stay index-aligned: every rows.add is paired with exactly one acts.add,
        // with null for rows that only label a section, so a clicked position maps straight to its
        // action.
        final java.util.List<String> rows = new java.util.ArrayList<>();
        final java.util.List<Runnable> acts = new java.util.ArrayList<>();
        // The adapter wraps rows itself, so rebuild changes that list in place and calls
        // notifyDataSetChanged instead of making a new adapter.
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);

        // 목록을 (다시) 그리는 동작 — 돌아올 때 상태가 바뀌었으면 문구가 최신으로 갱신되도록 합니다.
        final Runnable rebuild = () -> {
            rows.clear();
            acts.clear();

            // Row one reads as on when this package holds access, as on elsewhere when state
            // reports "other", and as off otherwise; every variant opens howTo.
            boolean me = FinNotice.enabledIn(activity, activity.getPackageName());
            String owner = FinNotice.state(activity);
            rows.add(me ? "✅ ① 이 앱이 알림 읽기: 켜짐"
                    : "other".equals(owner) ? "✅ ① 알림 읽기: 다른 기록 앱에서 켜짐"
                    : "⬜ ① 이 앱이 알림 읽기: 꺼짐 → 눌러서 켜기");
            acts.add(() -> howTo(activity));

            rows.add("② 내 은행·카드 앱 (누르면 그 앱 알림 설정)");
            acts.add(null);

            // TreeMap keeps the app rows sorted by label; because labels are keys, two apps with
            // the same label leave only the later one.
            TreeMap<String, String> bank = moneyApps(activity);
            for (String label : bank.keySet()) {
                String pkg = bank.get(label);
                rows.add("      " + label + "  ›");
                // Each action captures its own pkg, so tapping a row opens notification settings
                // for that app only; a failed launch is swallowed.
                acts.add(() -> {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg));
                    } catch (Exception e) { /* 설정 화면을 못 열면 무시 */ }
                });
            }
            // With no matches, a non-clickable placeholder row keeps the section from looking
            // empty.
            if (bank.isEmpty()) {
                rows.add("      은행·카드 앱을 못 찾았어요");
                acts.add(null);
            }

            adapter.notifyDataSetChanged();
        };
        rebuild.run();

        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // 행의 '이동' Runnable을 가져와 실행할 뿐, 상태를 직접 건드리지 않습니다.
        list.setOnItemClickListener((parent, v, pos, id) -> {
            // The bounds check guards a position beyond acts, and a null action leaves header and
            // placeholder rows inert.
            Runnable go = pos < acts.size() ? acts.get(pos) : null;
            if (go != null) {
                go.run();
            }
        });

        // 창이 다시 포커스를 얻으면(설정 화면에서 돌아오면) 목록을 다시 그림.
        // Focus comes back when the user returns from a settings screen, so rebuild rereads the
        // status and the app list at that point.
        list.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
            if (hasFocus) {
                rebuild.run();
            }
        });

        new AlertDialog.Builder(activity, THEME)
                .setTitle("은행·카드 알림 켜기")
                .setMessage("입금·출금·결제 알림이 뜨면 「기록할까요?」를 물어요. ①을 켜고, ②에서 쓰는 앱을 눌러 "
                        + "「알림 허용」을 켜 주세요. 은행 앱 안의 입출금 알림도 켜져 있어야 해요.")
                .setView(list)
                .setPositiveButton("닫기", null)
                .show();
    }

    /** 은행·카드로 보이는 설치 앱을 이름순으로 모읍니다. */
    private static TreeMap<String, String> moneyApps(Activity activity) {
        TreeMap<String, String> map = new TreeMap<>();
        try {
            PackageManager pm = activity.getPackageManager();
            // Only apps with a launcher activity are considered, and this app itself is skipped.
            Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (android.content.pm.ResolveInfo ri : pm.queryIntentActivities(probe, 0)) {
                String p = ri.activityInfo.packageName;
                if (p.equals(activity.getPackageName())) {
                    continue;
                }
                // containsValue stops a package with several launcher activities from adding more
                // than one row; any PackageManager failure returns whatever was collected so far.
                if (FinParse.isMoneyPkg(p) && !map.containsValue(p)) {
                    map.put(String.valueOf(ri.loadLabel(pm)), p);
                }
            }
        } catch (Exception ignored) {
        }
        return map;
    }

    /** ① 알림 읽기 켜기 안내 — 어디를 누르면 되는지 한 번 더 알려 줍니다. */
    static void howTo(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity, THEME)
                .setTitle("① 알림 읽기 켜기")
                .setMessage("1. 「켜러 가기」 → 목록에서 「재정 기록 (은행·카드 알림 → 기록할까요?)」을 켜요.\n"
                        + "2. 회색이라 안 눌리면 「앱 정보」 → 오른쪽 위 ⋮ → 「제한된 설정 허용」을 누르고 다시 1번.\n\n"
                        + "알림에서 금액·가게 이름만 읽어요. 계좌번호·잔액은 저장하지 않아요.")
                .setPositiveButton("켜러 가기", (d, w) -> {
                    // The positive button opens the system list of notification listeners; the
                    // neutral one opens this app's details page through a package: URI, for the
                    // restricted-settings step the message describes.
                    try {
                        activity.startActivity(new Intent(
                                Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    } catch (Exception ignored) { }
                })
                .setNeutralButton("앱 정보", (d, w) -> {
                    try {
                        activity.startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception ignored) { }
                })
                .setNegativeButton("닫기", null)
                .show();
    }
}
