/*
 * Runs a stopwatch screen: a Handler keeps re-posting a Runnable that recomputes elapsed time from
 * SystemClock.uptimeMillis and writes minutes, seconds and milliseconds into three TextViews. The
 * start button toggles between running and paused, and each pause adds the finished run into
 * mTimeSwapBuff so elapsed time carries across resumes. Laps are computed by AddLapTask from the
 * shared mUpdatedTime and prepended to the list behind LapListAdapter, newest first. Button
 * visibility follows the state: lap only while running, reset and share only while paused. Three
 * preferences, read once in onViewCreated, turn on vibration, keep-screen-on and an automatic lap
 * on pause.
 */
package com.welsavan.survivaltools.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.welsavan.survivaltools.R;
import com.welsavan.survivaltools.adapter.LapListAdapter;

import java.util.ArrayList;

public class StopwatchFragment extends Fragment {

    // ------------- VARIABLES ------------

    //Stopwatch variables
    private ListView lapListView;
    private LapListAdapter adapter;
    private ArrayList<String> laps = new ArrayList<String>();
    /**
     * Total elapsed time at the previous lap; each lap's split is mUpdatedTime minus this value,
     * and it returns to 0 on reset.
     */
    private long lastLapTime = 0L;
    private TextView mChronoMiliseconds, mChronoSeconds, mChronoMinutes;
    private long mTimeInMilliseconds = 0L;
    /**
     * Sum of all completed runs before the current one. For example, running 3000 ms and pausing
     * stores 3000 here; after resuming for 500 ms, mUpdatedTime reads 3500.
     */
    private long mTimeSwapBuff = 0L;
    /**
     * Total elapsed time shown on screen, equal to mTimeSwapBuff plus the current run; laps and
     * the display both read it.
     */
    private long mUpdatedTime = 0L;
    private boolean mRunning = false;
    private long mStartTime = 0L;
    FloatingActionButton startButton;
    private ImageButton lapButton;
    private ImageButton resetButton;
    private ImageButton shareButton;
    private Animation blinkanimation;

    //Calculating timing
    private int mSecs;
    /**
     * Total time and split of the lap being built, written in doInBackground and read in
     * onPostExecute.
     */
    private int mMins;
    private int mMilliseconds;
    private int lapSecs;
    private int lapMins;
    private int lapMilliseconds;
    /**
     * Ticks the display. Each run measures the current run from mStartTime and adds the earlier
     * runs.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            mTimeInMilliseconds = SystemClock.uptimeMillis() - mStartTime;
            mUpdatedTime = mTimeSwapBuff + mTimeInMilliseconds;

            //Calculate minutes, seconds and milliseconds
            int secs = (int) (mUpdatedTime / 1000L);
            // For example, 125437 ms gives 125 s, then 2 minutes and 5 seconds, with 437 ms left,
            // shown as "2", "05" and "437".
            int mins = secs / 60;
            secs = secs % 60;
            int milliseconds = (int) (mUpdatedTime % 1000L);

            // Past 99 minutes the runnable stops re-posting itself, so the display stays at the
            // last value it wrote.
            if (mins <= 99) {
                mChronoMinutes.setText("" + mins);
                mChronoSeconds.setText(String.format("%02d", secs));
                mChronoMiliseconds.setText(String.format("%03d", milliseconds));
                // A zero delay queues the next tick right away, so the display updates as often as
                // the main looper allows until removeCallbacks is called.
                customHandler.postDelayed(this, 0);
            }
        }
    };
    private Handler customHandler = new Handler();

    //Adding of laps
    private int lapCounter = 0;

    //Settings
    private boolean addLapOnPause = false;
    private boolean vibrate = false;
    private boolean mKeepScreenOn = false;

    // ------------- OVERRIDE METHODS ------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stopwatch_fragment, container, false);
        // Initialize view
        lapListView = (ListView) view.findViewById(R.id.lapList);
        mChronoMiliseconds = (TextView) view.findViewById(R.id.chronometer_miliseconds);
        mChronoMinutes = (TextView) view.findViewById(R.id.chronometer_minutes);
        mChronoSeconds = (TextView) view.findViewById(R.id.chronometer_seconds);
        startButton = (FloatingActionButton) view.findViewById(R.id.play_button);
        resetButton = (ImageButton) view.findViewById(R.id.reset);
        shareButton = (ImageButton) view.findViewById(R.id.action_share);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Reader for the preferences
        loadPref();

        //set adapter
        adapter = new LapListAdapter(getActivity(), laps);
        // The adapter holds the same laps list, so adding or clearing entries only needs
        // notifyDataSetChanged to show up.
        lapListView.setAdapter(adapter);

        blinkanimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);

        //Implement listeners
        startButton.setOnClickListener(mStartListener);
        // Start is the only control shown at first; lap, reset and share stay hidden until the
        // first start or pause.
        startButton.setClickable(true);
        resetButton.setOnClickListener(mResetListener);
        resetButton.setVisibility(View.GONE);
        lapButton = (ImageButton) view.findViewById(R.id.lap);
        lapButton.setOnClickListener(mLapListener);
        lapButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(mShareListener);
        shareButton.setVisibility(View.GONE);
    }

    /**
     * Reads the settings only when the view is created, so a changed setting takes effect the next
     * time this view is built; every setting defaults to off.
     */
    private void loadPref() {
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        addLapOnPause = (mySharedPreferences.getBoolean("add_lap_on_pause_checkbox", false));
        vibrate = (mySharedPreferences.getBoolean("vibrate_on_button_press_checkbox", false));
        mKeepScreenOn = (mySharedPreferences.getBoolean("screen_on_checkbox", false));

    }

    /**
     * This class is used as a background class the add laps in order for the stopwatch to continue running
     */
    private class AddLapTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            lapCounter++;
            // Computes the same minute, second and millisecond split as the display, once for the
            // total time and once for the time since lastLapTime.
            mSecs = (int) (mUpdatedTime / 1000L);
            mMins = mSecs / 60;
            mSecs = mSecs % 60;
            mMilliseconds = (int) (mUpdatedTime % 1000L);
            lapSecs = (int) ((mUpdatedTime - lastLapTime) / 1000L);
            lapMins = lapSecs / 60;
            lapSecs = lapSecs % 60;
            lapMilliseconds = (int) ((mUpdatedTime - lastLapTime) % 1000L);
            // Moving the mark forward makes the next lap's split start from this lap.
            lastLapTime = mUpdatedTime;

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);

            // Inserts at index 0 so the newest lap is on top. A row reads, for example, "# 3   2
            // 05,437   0 12,010": lap number, total time, then split.
            laps.add(0, "# " + lapCounter + "   " + mMins + " " + String.format("%02d", mSecs) + "," + String.format("%03d", mMilliseconds)
                    + "   " + lapMins + " " + String.format("%02d", lapSecs) + "," + String.format("%03d", lapMilliseconds));
            adapter.notifyDataSetChanged();
        }
    }

    // ------------- LISTENERS ------------

    View.OnClickListener mResetListener = new View.OnClickListener() {

        public void onClick(View view) {

            //Allow vibrations
            if (vibrate) {
                shortVibrate();
            }
            //Reset all the timers
            customHandler.removeCallbacks(updateTimerThread);
            // The reset button is only visible while paused, so mRunning is already false and
            // needs no change here.
            mStartTime = 0L;
            mTimeInMilliseconds = 0L;
            mTimeSwapBuff = 0L;
            mUpdatedTime = 0L;
            lastLapTime = 0L;

            mChronoMinutes.setText("0");
            mChronoSeconds.setText("00");
            mChronoMiliseconds.setText("000");

            //Clear the listview
            laps.clear();
            lapCounter = 0;
            adapter.notifyDataSetChanged();

            //Hide the buttons
            resetButton.setVisibility(View.GONE);
            lapButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);


            //Clear animations
            mChronoMinutes.clearAnimation();
            mChronoSeconds.clearAnimation();
            mChronoMiliseconds.clearAnimation();

        }
    };

    View.OnClickListener mLapListener = new View.OnClickListener() {

        public void onClick(View view) {

            //Allow vibrations
            if (vibrate) {
                shortVibrate();
            }
            //Limit the number of laps
            if (lapCounter < 99) {
                new AddLapTask().execute();
                if (lapCounter == 98) {
                    lapButton.setVisibility(View.GONE);
                }
            }
        }
    };

    View.OnClickListener mShareListener = new View.OnClickListener() {

        public void onClick(View view) {

            //Allow vibrations
            if (vibrate) {
                shortVibrate();
            }
            //Add message to a share intent
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Builds the message from the values shown on screen, so it shares the paused time as
            // minutes:seconds:milliseconds.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.stopwatch_share) + " " + mChronoMinutes.getText() + ":" + mChronoSeconds.getText()
                    + ":" + mChronoMiliseconds.getText());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        }
    };

    View.OnClickListener mStartListener = new View.OnClickListener() {

        public void onClick(View view) {

            //Allow vibrations
            if (vibrate) {
                shortVibrate();
            }
            //If the stopwatch isn't runnint this will execute
            if (!mRunning) {
                mRunning = true;
                // Each run is timed from its own start; earlier runs are already held in
                // mTimeSwapBuff.
                mStartTime = SystemClock.uptimeMillis();
                customHandler.postDelayed(updateTimerThread, 0);
                startButton.setImageResource(R.drawable.ic_action_pause);
                lapButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);

                //Stop all animations when running
                mChronoMinutes.clearAnimation();
                mChronoSeconds.clearAnimation();
                mChronoMiliseconds.clearAnimation();

                //Disable auto lock
                if (mKeepScreenOn){
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
            } else {

                //Stop execution
                mRunning = false;
                startButton.setImageResource(R.drawable.ic_action_play);
                // mTimeInMilliseconds still holds the last tick's run length, and it is added
                // before the callbacks are removed.
                mTimeSwapBuff += mTimeInMilliseconds;
                customHandler.removeCallbacks(updateTimerThread);
                resetButton.setVisibility(View.VISIBLE);
                lapButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.VISIBLE);

                //Run the animation
                mChronoMinutes.startAnimation(blinkanimation);
                mChronoSeconds.startAnimation(blinkanimation);
                mChronoMiliseconds.startAnimation(blinkanimation);

                //Clear auto screenlock
                if (mKeepScreenOn){
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}

                //If preference is set, this will execute too
                if (addLapOnPause) {
                    if (lapCounter < 99) {
                        new AddLapTask().execute();
                        if (lapCounter == 98) {
                            lapButton.setVisibility(View.GONE);
                        }
                    }
                }
            }

        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A running watch stops ticking with its views, and lets the screen lock again.
        customHandler.removeCallbacks(updateTimerThread);
        if (mKeepScreenOn){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
    }

    // ------------- METHODS ------------

    //short vibration for settinsg
    private void shortVibrate() {
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 50 ms.
        v.vibrate(50);
    }

}
