/*
 * Rings an alarm as a foreground service. ring starts it with ACTION_RING, and onStartCommand then
 * posts the notification, records the fire time and start result through Timer, takes a wake lock,
 * and starts sound and vibration. Sound comes from the first ringtone URI that MediaPlayer can
 * loop; failing that, a synthesized beep is looped by AudioTrack. A main-thread Handler stops the
 * service after MAX_MS, and the notification's tap, swipe and "끄기" action all send ACTION_STOP
 * back. onDestroy is the single place that releases the player, beeper, vibrator and wake lock,
 * however the service ends.
 */
package app.dradelio.spirit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * 7분 타이머가 끝나면 최대 60초 동안 알람을 울리는 포그라운드 서비스.
 * 알람 소리를 반복 재생하고, 재생할 수 있는 소리가 없으면 짧은 비프로 대신한다. 진동도 함께 켠다.
 * 어느 소리로 울렸는지 [note] 에 남긴다. 알림을 누르거나 "끄기" 버튼으로 멈춘다.
 */
public class TimerService extends Service {
    static final String TAG = "Timer7";
    static final String ACTION_RING = "app.personalrecord.TIMER_RING";
    static final String ACTION_STOP = "app.personalrecord.TIMER_STOP";
    private static final String CHANNEL_ID = "timer7ring";
    private static final int NOTI_ID = 17;
    /**
     * Upper bound on ring time, 60 000 ms, after which onStartCommand's delayed stopSelf runs.
     */
    private static final long MAX_MS = 60000;

    /**
     * Holds only the delayed stopSelf, so onDestroy can clear it with removeCallbacksAndMessages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private AudioTrack beeper;
    private Vibrator vib;
    private PowerManager.WakeLock wake;
    /**
     * Set when the first start is handled. Later start intents to the same instance still refresh
     * the foreground notification but do not restart sound, vibration or the timer.
     */
    private boolean ringing;

    /** 서비스를 포그라운드로 시작해 알람을 울린다. */
    static void ring(Context c) {
        try {
            // Any failure to start is recorded under "result" instead of being thrown to the
            // caller.
            c.startForegroundService(new Intent(c, Spirit.cls(c, TimerService.class)).setAction(ACTION_RING));
        } catch (Throwable t) {
            Timer.note(c, "result", "start failed " + t);
        }
    }

    static void stop(Context c) {
        // Stopping the service lets onDestroy release everything. The notification is then
        // cancelled by id directly, so it disappears even if the service was not running.
        c.stopService(new Intent(c, Spirit.cls(c, TimerService.class)));
        c.getSystemService(NotificationManager.class).cancel(NOTI_ID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent ends the service before any foreground or ringing work happens.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String result;
        try {
            Notification note = notification();
            // startForeground runs on every start, duplicates included, because a service launched
            // through startForegroundService must promote itself. On API 34 and up the media
            // playback type is passed explicitly. A failure is only recorded, and ringing
            // continues.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTI_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTI_ID, note);
            }
            result = "ok";
        } catch (Throwable t) {
            result = "fg failed " + t;
            Log.d(TAG, "startForeground failed " + t);
        }
        if (ringing) return START_NOT_STICKY; // 이미 울리는 중이면 다시 울리지 않는다
        ringing = true;
        Timer.prefs(this).edit().putLong("firedAt", System.currentTimeMillis()).apply();
        Timer.note(this, "result", result);
        try {
            PowerManager pm = getSystemService(PowerManager.class);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "personalrecord:timer7");
            // The lock times out after 65 s, 5 s past MAX_MS. This keeps the CPU awake for the
            // whole ring and lets the lock free itself if onDestroy never releases it.
            wake.acquire(65_000);
        } catch (Throwable ignored) {
        }
        play();
        vibrate();
        handler.postDelayed(this::stopSelf, MAX_MS);
        return START_NOT_STICKY;
    }

    private void play() {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // 알람 소리 → 알림 소리 → 벨소리 순으로 시도한다
        Uri[] candidates = {
                RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        };
        // Null URIs are skipped, and any failure from setDataSource through start moves on to the
        // next candidate. player is assigned only after playback has started, so the first working
        // URI wins.
        for (Uri uri : candidates) {
            if (uri == null) continue;
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                mp.setAudioAttributes(attrs);
                mp.setDataSource(this, uri);
                mp.setLooping(true);
                mp.prepare();
                mp.start();
                player = mp;
                int vol = getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_ALARM);
                Log.d(TAG, "ringing sound=" + uri + " alarmVolume=" + vol);
                Timer.note(this, "sound", "ok vol=" + vol);
                return;
            } catch (Throwable t) {
                if (mp != null) mp.release();
                Log.d(TAG, "sound failed " + uri + " " + t);
            }
        }
        // Reached only when every candidate was null or failed.
        beep(attrs);
    }

    /** 벨소리를 재생하지 못하면 비프음을 반복해서 대신한다. */
    private void beep(AudioAttributes attrs) {
        try {
            int sampleRate = 22050;
            // One loop period of 1.2 s is 26 460 samples. Three 880 Hz tones of 4 851 samples each
            // (about 0.22 s) start at 0, 6 615 and 13 230, so the last ends at 18 081 and the rest
            // stays zero before the loop repeats.
            int len = (int) (sampleRate * 1.2);
            short[] pcm = new short[len];
            for (int n = 0; n < 3; n++) {
                int start = (int) (n * 0.3 * sampleRate);
                int beepLen = (int) (0.22 * sampleRate);
                for (int i = 0; i < beepLen; i++) {
                    // Linear fade over the first and last 300 samples (about 14 ms) softens each
                    // tone's edges; at i = 150 the gain is 0.5. The peak of 26 000 stays under the
                    // 16-bit limit of 32 767.
                    double adsr = Math.min(1, Math.min(i, beepLen - i) / 300.0);
                    pcm[start + i] = (short) (Math.sin(2 * Math.PI * 880 * i / sampleRate) * 26000.0 * adsr);
                }
            }
            // Static mode needs the whole buffer up front: 2 bytes per 16-bit sample gives 52 920
            // bytes.
            beeper = new AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.length * 2)
                    .build();
            beeper.write(pcm, 0, pcm.length);
            // A loop count of -1 repeats the full buffer until stop is called in onDestroy.
            beeper.setLoopPoints(0, pcm.length, -1);
            beeper.play();
            Log.d(TAG, "ringing sound=beep alarmVolume=" + getSystemService(AudioManager.class)
                    .getStreamVolume(AudioManager.STREAM_ALARM));
            Timer.note(this, "sound", "beep");
        } catch (Throwable t) {
            Log.d(TAG, "ringing without sound " + t);
            Timer.note(this, "sound", "none " + t);
        }
    }

    private void vibrate() {
        try {
            vib = getSystemService(Vibrator.class);
            if (vib == null || !vib.hasVibrator()) return;
            // Timings alternate off and on, starting with off: 0 ms off, 600 ms on, 400 ms off.
            // Repeat index 0 loops this 1 s cycle until cancel.
            long[] pattern = {0, 600, 400};
            vib.vibrate(VibrationEffect.createWaveform(pattern, 0),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            Timer.note(this, "vibrate", "ok");
        } catch (Throwable t) {
            Timer.note(this, "vibrate", "failed " + t);
        }
    }

    private Notification notification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "7분 타이머", NotificationManager.IMPORTANCE_HIGH);
        ch.setShowBadge(false);
        ch.setSound(null, null); // 소리는 서비스가 직접 재생한다
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
        try {
            // Any channel with id "timer7" is removed, and failures are ignored so that building
            // the notification still succeeds.
            nm.deleteNotificationChannel("timer7");
        } catch (Throwable ignored) {
        }

        PendingIntent open = PendingIntent.getActivity(this, 18,
                new Intent(this, Spirit.cls(this, SpiritScreen.class))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("tab", "묵상"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Sends ACTION_STOP straight to this service, which onStartCommand turns into stopSelf.
        PendingIntent stop = PendingIntent.getService(this, 19,
                new Intent(this, Spirit.cls(this, TimerService.class)).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.spirit_ic_notify)
                .setContentTitle("7분 끝났어요")
                .setContentText("누르면 알람이 꺼져요")
                .setContentIntent(stop) // 알림을 누르면 정지
                .setDeleteIntent(stop) // 알림이 지워져도 정지
                .addAction(new Notification.Action.Builder(null, "끄기", stop).build())
                .addAction(new Notification.Action.Builder(null, "묵상 열기", open).build())
                .setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true) // 밀어서 지워지지 않음
                .build();
    }

    @Override
    public void onDestroy() {
        // Drops the pending timed stopSelf so it cannot run after the service is gone.
        handler.removeCallbacksAndMessages(null);
        // Each resource is released in its own try, so one failure does not leave the others
        // running.
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (Throwable ignored) {
        }
        player = null;
        try {
            if (beeper != null) {
                beeper.stop();
                beeper.release();
            }
        } catch (Throwable ignored) {
        }
        beeper = null;
        try {
            if (vib != null) vib.cancel();
        } catch (Throwable ignored) {
        }
        try {
            // isHeld avoids releasing a lock that its 65 s timeout has already freed.
            if (wake != null && wake.isHeld()) wake.release();
        } catch (Throwable ignored) {
        }
        Log.d(TAG, "stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is refused by returning null.
        return null;
    }
}
