/*
 * Runs one process-wide countdown. setDuration maps a preset to a length in minutes and starts an
 * Android CountDownTimer. Each tick stores the time left and forwards it to the single listener,
 * and the finish callback clears the preset and pauses MusicPlayer. Other code can poll
 * remainingMillis and duration between ticks.
 */
package unnamed;

import android.os.CountDownTimer;

public class CountDownManager {

    private static volatile CountDownManager instance;
    /**
     * Last reported time left in ms; it is 0 when no timer runs and after finish.
     */
    private int remainingMillis = 0;
    private CountDownTimer countDownTimer;
    private int elapsed = 0;
    /**
     * Only one listener is held; setListener replaces any earlier one.
     */
    private TickListener l;
    private Duration duration = Duration.NO;

    private CountDownManager(){}

    public static  CountDownManager getInstance(){
        if (instance==null){
            synchronized (CountDownManager.class){
                instance=new CountDownManager();
            }
        }
        return instance;
    }

    /**
     * Re-selecting the current preset does nothing, so a running countdown is not restarted.
     * Choosing NO records the choice but starts nothing and leaves a running timer alone; reset
     * stops it. Example: TEN starts 10*60*1000 = 600000 ms.
     */
    public void setDuration(Duration duration){
        if (this.duration!=duration){
            this.duration=duration;
            if (duration==Duration.TEN){
                startTimer(10*60*1000);
            }
            if (duration==Duration.TWENTY){
                startTimer(20*60*1000);
            }
            if (duration==Duration.THIRTY){
                startTimer(30*60*1000);
            }
            if (duration==Duration.SIXTY){
                startTimer(60*60*1000);
            }
            if (duration==Duration.NINETY){
                startTimer(90*60*1000);
            }
        }
    }

    public void startTimer(int duration){
        // The earlier timer is cancelled first, so only one timer can tick, notify the listener
        // and pause playback.
        cancelTimer();
        elapsed=0;
        // 500 ms is added to the requested length, so a TEN countdown runs for 600500 ms with a
        // tick every 1000 ms.
        countDownTimer=new CountDownTimer(duration+500,1000) {
            @Override
            public void onTick(long millis) {
                remainingMillis=(int)millis;
                if (l!=null){
                    l.onTick(millis);
                }
            }

            @Override
            public void onFinish() {
                remainingMillis=0;
                if (l!=null){
                    l.onFinish();
                }
                // Cleared so that a later setDuration with the same preset starts a new countdown.
                CountDownManager.this.duration=Duration.NO;
                MusicPlayer.getInstance().pause();
            }
        };
        countDownTimer.start();
    }



    /**
     * Unlike cancelTimer, this also clears the preset, but only when a timer exists; with no timer
     * it changes nothing.
     */
    public void reset(){
        if (countDownTimer!=null){
            duration=Duration.NO;
            countDownTimer.cancel();
            countDownTimer=null;
            remainingMillis=0;
        }
    }

    public void cancelTimer(){
        if (countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer=null;
            remainingMillis=0;
        }
    }

    public int getRemainingMillis() {
        return remainingMillis;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setListener(TickListener l) {
        this.l = l;
    }

    public void clearListener(){
        l=null;
    }

    public enum  Duration{
        NO,TEN,TWENTY,THIRTY,SIXTY,NINETY
    }

    public interface TickListener{
        void onFinish();
        void onTick(long millis);
    }
}
