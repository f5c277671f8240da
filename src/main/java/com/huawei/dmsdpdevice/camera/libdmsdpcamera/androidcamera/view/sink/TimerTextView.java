/*
 * Shows the time elapsed since the sink camera preview started, in clock form, and keeps a spoken
 * version for accessibility. start reads the shared start time and begins a self-rescheduling
 * chain. Each setRecorderTime call queues the next tick on a main-looper handler while isActive
 * holds, then formats the text and rebuilds description from it. stop clears the flag and any
 * pending ticks, and the accessibility delegate replaces focus events with an announcement of
 * description.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * show camera timer
 */
class TimerTextView extends TextView {

    private static final String TAG = TimerTextView.class.getSimpleName();

    /**
     * Refresh period in ms; being shorter than a second, each new second appears within half a
     * second.
     */
    private static final long DURATION_500 = 500;

    private static final float SECONDS = 1000.0f;

    private static final int SET_TIMER_TEXT = 1;

    private static final int NUM_2 = 2;
    private static final int NUM_3 = 3;

    /**
     * Ticks are delivered on the main looper, so every refresh after the first runs on the UI
     * thread; the first runs on whichever thread calls start.
     */
    private final Handler handler = new MainHandler(Looper.getMainLooper());
    private long startTime = 0;
    private boolean isActive = false;
    private String description;
    /**
     * A tab keeps the content description non-empty; the spoken text comes from description
     * through the delegate instead.
     */
    private static final String STRING_NOT_DESCRIPTION = "\t";

    class MainHandler extends Handler {

        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SET_TIMER_TEXT) {
                setRecorderTime();
            } else {
                //do nothing
            }
        }
    }


    View.AccessibilityDelegate accessibilityDelegate = new View.AccessibilityDelegate() {
        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            // Focus events are not forwarded; the current description is announced instead, and it
            // may be null when the text had an unexpected shape.
            if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                // Because this is not the EVENT_ACCESSIBILITY_FOCUSED event, forward this event and return.
                super.sendAccessibilityEventUnchecked(host, event);
                return;
            }

            host.announceForAccessibility(description);
        }
    };

    public TimerTextView(Context context, AttributeSet attr) {
        super(context, attr);
        setAccessibilityDelegate(accessibilityDelegate);
        setContentDescription(STRING_NOT_DESCRIPTION);
    }

    /**
     * start the timer
     */
    public void start() {
        HwLog.d(TAG, "timer text start");
        isActive = true;
        // Elapsed time is counted from the preview start time, not from this call, so calling
        // start again does not reset the count.
        startTime = AndroidCamera2Handler.getInstance().getStartSinkCameraPreviewTime();
        setRecorderTime();
    }

    /**
     * stop the timer
     */
    public void stop() {
        HwLog.d(TAG, "timer text stop");
        isActive = false;
        // Drops any pending tick, and with isActive false a tick already running queues no new
        // one.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * convert milliseconds to whole seconds
     * @param ms ms
     * @return seconds, rounded down
     */
    private int getSecondByMilliSecond(long ms) {
        // Example: 125300 ms → 125.3 → 125. Dividing by 1000 always terminates, so
        // BigDecimal.divide without a MathContext does not throw.
        return (int) Math.floor(
                BigDecimal.valueOf(ms).divide(BigDecimal.valueOf(SECONDS))
                        .doubleValue());
    }

    /**
     * calc rec time
     */
    private void setRecorderTime() {
        long time = SystemClock.elapsedRealtime() - startTime;
        // Queuing the next tick only while active is what ends the chain after stop.
        if (isActive) {
            handler.sendEmptyMessageDelayed(SET_TIMER_TEXT, DURATION_500);
        }
        int secondCount = this.getSecondByMilliSecond(time);
        // formatElapsedTime gives MM:SS under an hour and H:MM:SS beyond, e.g. 125 → 02:05 and
        // 3725 → 1:02:05; updateDescriptionContent parses exactly these shapes.
        this.setText(DateUtils.formatElapsedTime(secondCount));
        updateDescriptionContent();
    }


    /**
     * update description content
     */
    private void updateDescriptionContent() {
        String content = getText().toString();
        // Only the part before any '/' is read; the text set by setRecorderTime holds none, so
        // that part is the whole string.
        String[] ss = content.split("/");
        if (ss.length == 0) {
            description = null;
            return;
        } else {
            String time = ss[0];
            String[] timeInfo = time.split(":");
            String hours = "";
            String minutes = "";
            String seconds = "";
            // Hours are always spelled out when present, while zero minutes or seconds stay empty,
            // so 1:00:05 yields the hours text, a blank, then the seconds text, joined by a double
            // space.
            if (timeInfo.length == NUM_3) {
                hours = getContext().getResources().getQuantityString(R.plurals.accessibility_recorded_hour_title, parsePositiveInt(timeInfo[0]), parsePositiveInt(timeInfo[0]));
                if (parsePositiveInt(timeInfo[1]) > 0) {
                    minutes = getContext().getResources()
                        .getQuantityString(R.plurals.accessibility_recorded_minute_title, parsePositiveInt(timeInfo[1]), parsePositiveInt(timeInfo[1]));
                }
                if (parsePositiveInt(timeInfo[2]) > 0) {
                    seconds = getContext().getResources()
                        .getQuantityString(R.plurals.accessibility_recorded_second_title, parsePositiveInt(timeInfo[2]), parsePositiveInt(timeInfo[2]));
                }
                description = String.format(Locale.ENGLISH, "%1$s %2$s %3$s", hours, minutes, seconds);
            } else if (timeInfo.length == NUM_2) {
                // Example 02:05: minutes come from 2 and seconds from 5, and hours stays empty, so
                // the result starts with a space.
                if (parsePositiveInt(timeInfo[0]) > 0) {
                    minutes = getContext().getResources()
                        .getQuantityString(R.plurals.accessibility_recorded_minute_title, parsePositiveInt(timeInfo[0]), parsePositiveInt(timeInfo[0]));
                }
                if (parsePositiveInt(timeInfo[1]) > 0) {
                    seconds = getContext().getResources()
                        .getQuantityString(R.plurals.accessibility_recorded_second_title, parsePositiveInt(timeInfo[1]), parsePositiveInt(timeInfo[1]));
                }
                description = String.format(Locale.ENGLISH, "%1$s %2$s %3$s", hours, minutes, seconds);
            } else {
                // Any other shape leaves no description, and the focus announcement then gets
                // null.
                description = null;
                return;
            }
        }
    }

    /**
     * Strips every non-digit before parsing, so signs and separators vanish and the result is
     * never negative. Null, empty or digitless input gives 0, as does a value too large for int,
     * which is logged.
     */
    private int parsePositiveInt(String time) {
        if (time == null || time.isEmpty()) {
            return 0;
        }
        Matcher dataAfterTrim = Pattern.compile("[^0-9]").matcher(time);
        String trimmedHourAsString = dataAfterTrim.replaceAll("").trim();
        int trimmedHour = 0;
        if (trimmedHourAsString != null && !trimmedHourAsString.isEmpty()) {
            try {
                trimmedHour = Integer.parseInt(trimmedHourAsString);
            } catch (NumberFormatException e) {
                HwLog.e(TAG, " int parse exception. ");
            } catch (UnsupportedOperationException e) {
                HwLog.e(TAG, " int parse unsupportedOperationException.");
            }
        }
        return trimmedHour;
    }
}
