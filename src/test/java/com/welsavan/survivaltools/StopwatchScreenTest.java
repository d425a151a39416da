/*
 * Drives the stopwatch screen with a frozen clock and a paused Choreographer, so time moves only
 * when a test advances it. Lap work is queued in a list and runs when the test chooses. The time
 * shows in three views, minutes, two-digit seconds and three-digit milliseconds, which shown reads
 * together. Laps are listed newest first and capped at 99, and a pause can add one when the
 * setting is on.
 */
package com.welsavan.survivaltools;

import static com.welsavan.survivaltools.MainActivityTest.keepsScreenOn;
import static com.welsavan.survivaltools.MainActivityTest.launch;
import static com.welsavan.survivaltools.MainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StopwatchScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /** Lap tasks wait here as on a busy background thread, until runLapTasks. */
    private final List<Runnable> lapTasks = new ArrayList<Runnable>();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Background tasks the screen starts, such as lap work, go into lapTasks instead of
        // running.
        ShadowPausedAsyncTask.overrideExecutor(lapTasks::add);
    }

    private void openStopwatch() {
        activity = launch();
        open(activity, R.id.menu_stopwatch);
        // Frames then come only as the test advances the clock, so a click takes no time.
        ShadowChoreographer.setPaused(true);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void start() {
        click(R.id.play_button);
    }

    private void pause() {
        click(R.id.play_button);
        settle();
    }

    /** Once paused, the display stops reposting itself; the blinking goes on a frame at a time. */
    private void settle() {
        // One second of looper time runs every task due within it; once paused, nothing reposts
        // itself, so this call ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * While running, the display reposts itself at once, so the looper goes a task at a time: after
     * a pending frame, if any, until the display has ticked once.
     */
    private void tick(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        String before = shown();
        // The loop stops at the first task that changes the text, or after five tasks, so a failed
        // tick leaves the old text for the assertion to report.
        for (int task = 0; task < 5 && shown().equals(before); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private void lapAfterAndPause(long millis) {
        start();
        tick(millis);
        click(R.id.lap);
        // The lap is recorded by a queued task, so it must run before the pause and before the
        // list is read.
        runLapTasks();
        pause();
    }

    private void runLapTasks() {
        for (Runnable task : lapTasks) {
            task.run();
        }
        // Cleared after running so that each task runs only once.
        lapTasks.clear();
    }

    private String shown() {
        return text(R.id.chronometer_minutes) + " " + text(R.id.chronometer_seconds) + " " + text(R.id.chronometer_miliseconds);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private ListAdapter laps() {
        // Settling first lets the adapter refresh land before its count or rows are read.
        settle();
        return ((ListView) activity.findViewById(R.id.lapList)).getAdapter();
    }

    @Test
    public void pauseBanksTimeAndResumeGoesOn() {
        openStopwatch();
        start();
        tick(5000);
        // Five seconds shows as 0 minutes, 05 seconds, 000 milliseconds.
        assertEquals("0 05 000", shown());
        pause();
        assertEquals(R.drawable.ic_action_play,
                shadowOf(((ImageView) activity.findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId());
        // While paused, the seconds view blinks through an animation.
        assertNotNull(activity.findViewById(R.id.chronometer_seconds).getAnimation());
        start();
        tick(2500);
        // The 5000 ms kept at the pause plus 2500 ms after resuming give 7.5 s.
        assertEquals("0 07 500", shown());
    }

    @Test
    public void lapsListTotalAndSplitNewestFirstUpTo99() {
        openStopwatch();
        lapAfterAndPause(65250);
        // A row holds the lap number, the total and the split; 65250 ms is 1 min 05.250 s, and the
        // first split equals the total.
        assertEquals("# 1   1 05,250   1 05,250", laps().getItem(0));

        lapAfterAndPause(20000);
        // After 20000 ms more the total is 85250 ms, shown as 1 25,250, with a split of 0 20,000;
        // the newest row is at position 0.
        assertEquals("# 2   1 25,250   0 20,000", laps().getItem(0));

        start();
        for (int lap = 3; lap <= 99; lap++) {
            assertEquals(View.VISIBLE, visibility(R.id.lap));
            click(R.id.lap);
            runLapTasks();
        }
        // After the 99th lap the button hides, and a further click still adds no row, so the list
        // stops at 99.
        assertEquals(View.GONE, visibility(R.id.lap));
        click(R.id.lap);
        runLapTasks();
        pause();
        assertEquals(99, laps().getCount());
    }

    @Test
    public void resetClearsTimeAndLaps() {
        openStopwatch();
        lapAfterAndPause(3000);
        assertEquals(1, laps().getCount());
        // Reset zeroes the time, empties the list and hides reset, lap and share; a later start
        // counts from zero.
        click(R.id.reset);
        assertEquals("0 00 000", shown());
        assertEquals(0, laps().getCount());
        assertEquals(View.GONE, visibility(R.id.reset));
        assertEquals(View.GONE, visibility(R.id.lap));
        assertEquals(View.GONE, visibility(R.id.action_share));
        start();
        tick(1000);
        assertEquals("0 01 000", shown());
    }

    @Test
    public void shareSendsShownTime() {
        openStopwatch();
        start();
        // 61234 ms is 1 min 01 s 234 ms, which the share text writes as 1:01:234 after the
        // stopwatch_share string.
        tick(61234);
        pause();
        assertEquals(View.VISIBLE, visibility(R.id.action_share));
        click(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.stopwatch_share) + " 1:01:234", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsAddLapOnPauseVibrateAndKeepScreenOnUntilLeft() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("add_lap_on_pause_checkbox", true)
                .putBoolean("vibrate_on_button_press_checkbox", true).putBoolean("screen_on_checkbox", true).commit();
        openStopwatch();
        start();
        // Starting with the vibrate setting buzzes for 50 ms; with screen_on set, the flag holds
        // while running and is cleared on pause.
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(true, keepsScreenOn(activity));
        tick(1000);
        pause();
        assertEquals(false, keepsScreenOn(activity));
        // With add_lap_on_pause set, the pause queued a lap task; once it runs, the row shows 1 s
        // as both total and split.
        runLapTasks();
        assertEquals("# 1   0 01,000   0 01,000", laps().getItem(0));

        // Leaving while running: the screen may lock again and the display stops ticking.
        start();
        TextView seconds = (TextView) activity.findViewById(R.id.chronometer_seconds);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // The replace runs at once, so the stopwatch has left before the flag is read.
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(false, keepsScreenOn(activity));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        for (int task = 0; task < 20; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // One second had been kept, so "01" means the display made no tick after the clock moved
        // another second; a running display would have shown "02".
        assertEquals("01", seconds.getText().toString());
    }
}
