/*
 * Runs one static countdown on the main looper. start resets the state and runs tick at once. tick
 * reports the current count, then reposts itself one second later until the count reaches zero.
 */
package cn.elrero.gamesdk.core.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 全局唯一的倒计时：每秒回调一次剩余秒数，到 0 后停止
 */
public class TimeDownUtils {
    public static boolean isRunning = false;
    private static TimeDownCallback callback;
    private static int time;
    private static Handler handler;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Uses post-decrement: start(3) reports 3, 2, 1 and 0 over three seconds, then stops.
            int now = time--;
            if (now <= 0) {
                isRunning = false;
            } else {
                handler.postDelayed(this, 1000);
            }
            if (callback != null) {
                callback.onTime(now);
            }
        }
    };

    public static void start(int seconds, TimeDownCallback timeDownCallback) {
        // Calling cancel first removes the previous countdown's pending tick, so two countdowns
        // never overlap.
        cancel();
        handler = new Handler(Looper.getMainLooper());
        callback = timeDownCallback;
        time = seconds;
        isRunning = true;
        // The first tick runs at once on the caller's thread, before any delay.
        tick.run();
    }

    /**
     * The count and timing go on unchanged; only the receiver of later ticks changes.
     */
    public static void resetCallback(TimeDownCallback timeDownCallback) {
        callback = timeDownCallback;
    }

    public static void cancel() {
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
        isRunning = false;
        callback = null;
    }

    public interface TimeDownCallback {
        void onTime(int time);
    }
}
