/*
 * Counts down once a second from a given number, writes each value into a text view with a
 * growing-size animation, and calls the callback when the count reaches zero. A java.util.Timer
 * fires on its own thread, and each tick is posted to the activity's UI thread, where the count
 * changes. setCountNStart creates and starts the timer, so it must run before stopCountDown, and
 * setCallback must be called before the count ends.
 */
package in.bririria.bririria.util.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.bririria.bririria.R;

import java.util.Timer;
import java.util.TimerTask;

public class ZCountDown extends FrameLayout {
    TextView countTextView;
    AppCompatActivity parentActivity;
    public Timer timer;
    int timerPeriod;
    int startCount = 0;
    Context mContext;
    int periodAnimation;
    int countInitialSize = 40;
    int countFinalSize = 120;

    public interface Callback {
        public void onCountDownFinish();
    }
    private Callback callback;

    public ZCountDown setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public ZCountDown(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_z_count_down, this, true);
        countTextView = (TextView) findViewById(R.id.countTextView);
    }

    public ZCountDown(@NonNull Context context) {
        super(context);

        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_z_count_down, this, true);
        countTextView = (TextView) findViewById(R.id.countTextView);
    }

    public void setCountNStart(AppCompatActivity activity, int count){
        parentActivity = activity;
        startCount = count;
        timer = new Timer();
        init();
    }

    public void setTimerColor(int color){
        countTextView.setTextColor(color);
    }

    void init(){
        periodAnimation = 1000;
        timerPeriod = startCount *periodAnimation;

        countDown();
    }

    void countDown(){
        // A delay of 0 fires the first tick at once, and each tick decrements before showing, so a
        // count of 3 shows 2, 1 and 0 at 0, 1 and 2 seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                parentActivity.runOnUiThread(new Runnable() { // RUNS ON UI ONLY
                    @Override
                    public void run() {
                        startCount--;
                        countTextView.setText(Integer.toString(startCount));
                        animateCount();
                        // Ending depends on reaching exactly 0, which happens only for a start
                        // count of 1 or more; cancel stops further ticks before the callback runs.
                        if(startCount == 0){
                            timer.cancel();
                            callback.onCountDownFinish();
                        }
                    }
                });
            }
        }, 0,periodAnimation);
    }

    /**
     * Each tick starts a new animator that grows the text from 40 to 120 scaled pixels over the
     * same 1000 ms as the tick period.
     */
    void animateCount(){
        ValueAnimator anim = ValueAnimator.ofFloat(countInitialSize, countFinalSize);
        anim.setDuration(periodAnimation);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float animatedValue = (float)animation.getAnimatedValue();
                countTextView.setTextSize(animatedValue);
            }
        });
        anim.start();
    }

    public void stopCountDown(){
        timer.purge();
        timer.cancel();
    }
}
