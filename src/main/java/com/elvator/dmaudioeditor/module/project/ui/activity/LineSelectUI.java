/*
 * Lets the user pick a time position on a seekbar whose range is the passed duration. Every time
 * it shows or speaks has startTime added. Scrolls, flings, D-pad and star or pound keys all go
 * through adjustDuration, which clamps the progress and speaks the time 250 ms later, so a burst
 * of moves speaks once. A right fling or a double tap of pound posts a PosSelectEvent with the
 * type, raw progress and start offset, then closes the screen; a left fling goes back without
 * saving. Handler messages drive the pound double-tap window and are cleared in onDestroy.
 */
package com.elvator.dmaudioeditor.module.project.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvator.common.SessionManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;
import com.elvator.common2.KeyEventObserver;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.support.Fusion;

public class LineSelectUI extends TouchFormActivity implements KeyEventObserver.OnKeyEventPressedListener{

    TextView  musicNameV;
    TextView timeV;
    TextView  durationV;
    TextView opTipsV;
    SeekBar mMusicSeekBar;
    /**
     * Seekbar maximum in ms, set by notifyInfoChange. It also bounds the double-scroll span.
     */
    private int duration=0;
    /**
     * Offset in ms added to the progress only for labels and speech. It is sent separately from
     * the raw progress in the event.
     */
    private int startTime=0;
    /**
     * Set to a tenth of the screen width and used only to seed ystep, the vertical drag length per
     * volume step.
     */
    private  int xstep;
    private  int ystep;
    TextView singerNameV;
    /**
     * Anchor of the current single-finger scroll. It moves after each volume step, so a long drag
     * takes one step per ystep.
     */
    private float myStartX;
    private float myStartY;
    /**
     * True until the first scroll event of a touch, which only records the anchor. Lifting the
     * finger sets it back.
     */
    private boolean isMotionEventStart=true;
    private final   KeyEventObserver keyEventObserver = new KeyEventObserver();

    /**
     * Bound to the creating thread's looper. A pound tap queues a message whose what is the key
     * code, and that message marks the one-second double-tap window.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message message) {

            // Reached only when a pound tap was not followed by another within 1000 ms; it then
            // moves forward 2 seconds.
            if(message.what==KeyEvent.KEYCODE_POUND) {
                adjustDuration(2000);
            }
        }};

    private final Runnable reportDurationRunnable = new Runnable() {
        @Override
        public void run() {
            // Speaks the absolute time, which is the progress plus startTime.
            Fusion.syncForceTTS("[n2]"+Util.getReportDurationTimeString(mMusicSeekBar.getProgress()+startTime));
        }
    };

    private final SeekBar.OnSeekBarChangeListener onSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for every progress change, from the user or from code. It restarts the 250 ms
            // delay so only the last value in a burst is spoken.
            timeV.setText(Util.getDurationTimeString(progress+startTime));
            handler.removeCallbacks(reportDurationRunnable);
            handler.postDelayed(reportDurationRunnable, 250);
        }
    };

    public static void intentActivity(Activity from, String musicName , String helpStr, int type, int duration, int currentTime, int startTime) {
        // Takes all times as ints in ms. currentTime becomes the initial progress, and type is
        // returned unchanged in the posted event.
        from.startActivity(new Intent(from, LineSelectUI.class).putExtra("name", musicName).putExtra("type", type).putExtra("helpStr", helpStr).putExtra("duration", duration).putExtra("currentTime", currentTime).putExtra("startTime", startTime));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while a position is being picked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContextHelpString = getIntent().getStringExtra("helpStr");
        mEnterString = getIntent().getStringExtra("helpStr");
        setContentView(R.layout.playmusic);
        musicNameV = findViewById(R.id.musicname);
        timeV = findViewById(R.id.currenttime);
        timeV.setText("00:00");
        durationV = findViewById(R.id.duration);
        mMusicSeekBar = findViewById(R.id.seekBar1);
        mMusicSeekBar.setProgress(0);
        opTipsV= findViewById(R.id.op_tips);
        // The launch intent goes through onNewIntent, so the first setup and later deliveries load
        // the same way.
        onNewIntent(getIntent());
        View layout= findViewById(R.id.linearlayout);
        xstep = SessionManager.getInstance().getScreenWidth() / 10;
        ystep = xstep;

        TouchActionObserver touchObserver = new TouchActionObserver(this,layout);
        touchObserver.setIsLongPressEnabled(true);

        touchObserver.registerOnTouchActionListener(TouchActionObserver.TA_SINGLE_SCROLL, (MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo)->{
            // The first scroll event of a gesture only stores the anchor; later events are
            // measured from it.
            if (isMotionEventStart){
                isMotionEventStart = false ;
                myStartX = mEvent.getX();
                myStartY = mEvent.getY();
            }else {
                int dubX = (int) (mEvent.getX() - myStartX);
                int dubY = (int) (mEvent.getY() - myStartY);

                // Mostly vertical motion adjusts volume, one step each time the drag passes ystep,
                // and then re-anchors. For example, on a 1080 px screen ystep is 108, so a 250 px
                // downward drag gives 2 steps and calls down once before re-anchoring.
                if(Math.abs(dubX) < Math.abs(dubY)) {
                    // 竖向滑动每超过一个步长调整一次音量
                    int steps = dubY / ystep;
                    if (steps != 0) {
                        if (steps > 0) {
                            handleMusicVolumeDown();
                        } else {
                            handleMusicVolumeUp();
                        }
                        myStartX = mEvent.getX();
                        myStartY = mEvent.getY();
                    }
                } else {
                    // Mostly horizontal motion moves by the tracker's distanceX as a share of
                    // screen width times the seekbar range. For example, 108 px of 1080 with a
                    // 600000 ms max moves 60000 ms.
                    float distanceX = tInfo.getDistanceX();
                    int screenWidth = SessionManager.getInstance().getScreenWidth();
                    adjustDuration((int)(distanceX / screenWidth * mMusicSeekBar.getMax()));
                }
            }
        });

        // Lifting the finger re-arms anchor capture for the next scroll.
        touchObserver.registerOnTouchActionListener(TouchActionObserver.TA_FINGER_LEAVING, (MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo)->isMotionEventStart = true);

        // Double-finger flings step half a second back or forward.
        touchObserver.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_FLING_L,(MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo)->adjustDuration(-500) );


        touchObserver.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_FLING_R, (MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo)->adjustDuration(500));

        touchObserver.registerOnTouchActionListener(TouchActionObserver.TA_DOUBLE_SCROLL, this::onTouchActionPerformed);

        // A left fling goes back without saving; a right fling saves the current position and
        // closes.
        touchObserver.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_LEFT, (MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo)->onBackPressed());
        touchObserver.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_RIGHT, (MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo)->
            saveEditOps());

        // Registers this activity with the observer, so onKeyTap receives the taps it detects from
        // the key events forwarded below.
        keyEventObserver.setOnKeyLongPressedListener(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The help text is announced on every resume, not only on first entry.
        Fusion.syncForceTTS(mEnterString);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String title = intent.getStringExtra("name");
        int duration = intent.getIntExtra("duration", 0);
        int currentPosition = intent.getIntExtra("currentTime", 0);
        // startTime is set before notifyInfoChange because the duration label and progress labels
        // use it. Missing extras default to 0.
        startTime = intent.getIntExtra("startTime", 0);
        notifyInfoChange(title, duration, currentPosition);
    }

    private void saveEditOps() {
        int type = getIntent().getIntExtra("type", 0);
        // The type is read back from the launch intent. Progress is sent raw, without startTime,
        // and the offset is passed as a separate value.
        PosSelectEvent event = new PosSelectEvent(type, mMusicSeekBar.getProgress(), startTime);
        RxBus.getInstance().post(PosSelectEvent.class, event);
        finish();
    }

    private void adjustDuration(int msec) {
        // Clamps the new progress to the range 0 to max, so progress 1000 with -2000 gives 0. The
        // explicit re-post matters at the ends: when clamping leaves progress unchanged, the
        // seekbar skips onProgressChanged, yet the time is still spoken.
        int currentTime = mMusicSeekBar.getProgress();
        currentTime += msec;
        int max = mMusicSeekBar.getMax();
        if (currentTime > max) {
            currentTime = max;
        } else if (currentTime < 0) {
            currentTime = 0;
        }
        mMusicSeekBar.setProgress(currentTime);
        handler.removeCallbacks(reportDurationRunnable);
        handler.postDelayed(reportDurationRunnable, 250);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and volume keys keep the default handling. Every other key is forwarded to the
        // observer and consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        } else {
            //其他的事件可以发送给keyEventObserver
            keyEventObserver.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        } else {
            keyEventObserver.onKeyDown(keyCode, event);
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Holding left or right for more than a second makes each repeated key-down move
                // by one key increment.
                if (event.getEventTime() - event.getDownTime() > 1000) {
                    int d = mMusicSeekBar.getKeyProgressIncrement();
                    adjustDuration(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -d : d);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onKeyTap(int keyCode) {
        // A pending message for the same key means that key was tapped within the last second. The
        // message is removed either way, so at most one delayed action stays queued.
        boolean hasDoubleClick = handler.hasMessages(keyCode);
        handler.removeMessages(keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_POUND:
                // 双击保存，单击延时后快进
                if (hasDoubleClick) {
                    saveEditOps();
                } else {
                    handler.sendEmptyMessageDelayed(keyCode, 1000);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left and right taps move by the seekbar's key increment, the same step used
                // while a key is held.
                int d = mMusicSeekBar.getKeyProgressIncrement();
                adjustDuration(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -d : d);
                break;

            case KeyEvent.KEYCODE_STAR:
                // Star rewinds 2 seconds at once, unlike pound, whose forward jump waits out the
                // double-tap window.
                adjustDuration(-2000);
                break;
        }
        return true;
    }

    public void notifyInfoChange(String musicName, int duration, int currentTime) {
        musicNameV.setText(musicName);
        // The listener is set before setMax and setProgress, so those calls already update the
        // label and schedule speech.
        mMusicSeekBar.setOnSeekBarChangeListener(onSeekBarChanged);
        this.duration = duration;
        // The end label shows duration plus startTime, which is the absolute end of the range.
        this.durationV.setText(Util.getDurationTimeString(duration+startTime));
        mMusicSeekBar.setMax(this.duration);
        mMusicSeekBar.setProgress(currentTime);
    }

    @Override
    public void onBackPressed() {
        Fusion.syncForceTTS("返回");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending speech and any pound message, so nothing runs after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    private void onTouchActionPerformed(MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo) {
        float distanceX = tInfo.getDistanceX();
        // Only small nonzero moves of up to 20 px count. The range is the duration capped at five
        // minutes, so 10 px on a 1080 px screen with a 10-minute track moves 10/1080 × 300000, or
        // 2777 ms.
        if ((20 >= Math.abs(distanceX)) && (distanceX != 0)) {
            int screenWidth = SessionManager.getInstance().getScreenWidth();
            adjustDuration((int)(distanceX / screenWidth * Math.min(duration, 1000 * 60 * 5)));
        }
    }

    private void handleMusicVolumeUp() {

    }
    private void handleMusicVolumeDown() {

    }

}
