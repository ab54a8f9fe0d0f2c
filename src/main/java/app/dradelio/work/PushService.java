/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved and then synced on a fresh
 * thread, off the callback thread. Each message's data map goes to `Notifier.showPush`, and the
 * task widget is told to redraw.
 */
package app.dradelio.work;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

// FCM 수신. 토큰이 바뀌면 저장하고 동기화하고, 메시지는 알림으로 보여 줘요.
public class PushService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) {
    Notifier.savePushToken(getApplicationContext(), token);
    new Thread(() -> Notifier.syncNow(getApplicationContext())).start();
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    Notifier.showPush(getApplicationContext(), message.getData());
    // 위젯도 같이 고쳐 그려요.
    TaskWidget.notifyChanged(getApplicationContext());
  }
}
