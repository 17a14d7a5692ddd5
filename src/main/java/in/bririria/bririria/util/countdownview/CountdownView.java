package in.bririria.bririria.util.countdownview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * A text view that shows the time left and counts it down on the main thread.
 *
 * Each shown unit is followed by its suffix. A unit with no suffix set is followed by ":" unless
 * it is the last shown unit. The largest shown unit also holds the time of the larger hidden ones
 * (hours shown without days can read 30), and the time below the smallest shown unit is cut off.
 * Milliseconds show as hundredths. By default minutes and seconds show, as in "05:09".
 */
public class CountdownView extends TextView {
    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;
    private static final long MINUTE = 60000L;
    private static final long SECOND = 1000L;

    public interface OnCountdownEndListener {
        void onEnd(CountdownView cv);
    }

    private boolean showDay = false;
    private boolean showHour = false;
    private boolean showMinute = true;
    private boolean showSecond = true;
    private boolean showMillisecond = false;

    private String suffixDay, suffixHour, suffixMinute, suffixSecond;
    private int timeTextColor;
    private int suffixTextColor;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnCountdownEndListener onCountdownEndListener;
    private long endTime;
    private long remainTime;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remainTime = endTime - SystemClock.uptimeMillis();
            if (remainTime <= 0) {
                remainTime = 0;
                running = false;
                updateShow();
                if (onCountdownEndListener != null) {
                    onCountdownEndListener.onEnd(CountdownView.this);
                }
                return;
            }
            updateShow();
            scheduleTick();
        }
    };

    public CountdownView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        timeTextColor = getCurrentTextColor();
        suffixTextColor = timeTextColor;
        updateShow();
    }

    /**
     * Starts counting down from ms, replacing any countdown already running. Nothing happens for
     * ms of 0 or less: the view keeps what it shows and the end listener is not called.
     */
    public void start(long ms) {
        if (ms <= 0) {
            return;
        }
        stop();
        endTime = SystemClock.uptimeMillis() + ms;
        remainTime = ms;
        running = true;
        updateShow();
        scheduleTick();
    }

    /**
     * Stops the countdown where it is, without calling the end listener.
     */
    public void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }

    public void setOnCountdownEndListener(@Nullable OnCountdownEndListener listener) {
        onCountdownEndListener = listener;
    }

    public void customTimeShow(boolean isShowDay, boolean isShowHour, boolean isShowMinute,
                               boolean isShowSecond, boolean isShowMillisecond) {
        showDay = isShowDay;
        showHour = isShowHour;
        showMinute = isShowMinute;
        showSecond = isShowSecond;
        showMillisecond = isShowMillisecond;
        refresh();
    }

    public void dynamicShow(DynamicConfig config) {
        if (config == null) {
            return;
        }
        if (config.showDay != null) showDay = config.showDay;
        if (config.showHour != null) showHour = config.showHour;
        if (config.showMinute != null) showMinute = config.showMinute;
        if (config.showSecond != null) showSecond = config.showSecond;
        if (config.suffixDay != null) suffixDay = config.suffixDay;
        if (config.suffixHour != null) suffixHour = config.suffixHour;
        if (config.suffixMinute != null) suffixMinute = config.suffixMinute;
        if (config.suffixSecond != null) suffixSecond = config.suffixSecond;
        if (config.timeTextColor != null) timeTextColor = config.timeTextColor;
        if (config.suffixTextColor != null) suffixTextColor = config.suffixTextColor;
        refresh();
    }

    /**
     * Redraws with the current options. While running, the next tick is planned again, since its
     * interval depends on the smallest shown unit.
     */
    private void refresh() {
        if (running) {
            handler.removeCallbacks(tick);
            remainTime = Math.max(endTime - SystemClock.uptimeMillis(), 0);
            updateShow();
            scheduleTick();
        } else {
            updateShow();
        }
    }

    /**
     * The next tick comes when the time left reaches a whole number of the smallest shown unit. So
     * with seconds shown, start(10100) shows 10 until 9000 ms are left, then 9, and so on; 0 shows
     * only at the end.
     */
    private void scheduleTick() {
        long interval = showMillisecond ? 10 : showSecond ? SECOND : showMinute ? MINUTE
                : showHour ? HOUR : showDay ? DAY : SECOND;
        long delay = remainTime % interval;
        if (delay == 0 && remainTime > 0) {
            delay = interval;
        }
        handler.postAtTime(tick, SystemClock.uptimeMillis() + delay);
    }

    private void updateShow() {
        boolean[] shown = {showDay, showHour, showMinute, showSecond, showMillisecond};
        long[] unit = {DAY, HOUR, MINUTE, SECOND, 10};
        String[] suffix = {suffixDay, suffixHour, suffixMinute, suffixSecond, null};

        int last = -1;
        for (int i = 0; i < shown.length; i++) {
            if (shown[i]) last = i;
        }

        SpannableStringBuilder text = new SpannableStringBuilder();
        long rest = remainTime;
        for (int i = 0; i < shown.length; i++) {
            if (!shown[i]) continue;
            long value = rest / unit[i];
            rest -= value * unit[i];
            String number = i == 0 ? String.valueOf(value) : String.format(Locale.US, "%02d", value);
            append(text, number, timeTextColor);
            String s = suffix[i] != null ? suffix[i] : (i == last ? "" : ":");
            append(text, s, suffixTextColor);
        }
        setText(text);
    }

    private void append(SpannableStringBuilder text, String part, int color) {
        // A span may not be empty.
        if (part.isEmpty()) {
            return;
        }
        int start = text.length();
        text.append(part);
        text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
