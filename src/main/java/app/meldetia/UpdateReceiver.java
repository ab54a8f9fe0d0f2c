/*
 * Handles PackageInstaller session status broadcasts. Success ends silently, and a request for
 * user confirmation opens the confirmation screen directly when MainActivity.visible is true,
 * otherwise posting a notification through Updater.notify. Every other status goes to
 * Updater.failed with its message.
 */
package app.meldetia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// 설치 세션의 상태를 받는다.
// - 성공 → 할 일 없음.
// - 사용자 확인 필요 → 앱이 보이면 설치 화면을 바로 열고, 아니면 알림으로 띄운다.
// - 그 밖 → 실패로 알린다.
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent in) {
        // A missing status is treated as a failure.
        int st = in.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (st == PackageInstaller.STATUS_SUCCESS) return;

        if (st != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Updater.failed(ctx, st, in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            return;
        }
        // 사용자 확인을 받을 설치 화면 인텐트.
        Intent hand = in.getParcelableExtra(Intent.EXTRA_INTENT);
        // Without the confirmation intent there is nothing to show.
        if (hand == null) return;
        // Needed to start an activity from a receiver's context.
        hand.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (MainActivity.visible) {
            // If the launch throws, the code falls through to the notification.
            try { ctx.startActivity(hand); return; } catch (Exception ignored) {}
        }
        // Request code 5 with FLAG_UPDATE_CURRENT makes a repeat notification reuse the same
        // pending intent with the newest extras.
        Updater.notify(ctx, "새 버전이 있어요", "눌러서 업데이트하세요",
            PendingIntent.getActivity(ctx, 5, hand,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
