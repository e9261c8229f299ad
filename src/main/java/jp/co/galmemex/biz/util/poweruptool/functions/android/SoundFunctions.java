/*
 * Controls the alarm audio stream for remote callers: it reads and sets that stream's volume as a
 * 0–100 percentage, and plays or stops tones on one ToneGenerator created at full volume on that
 * stream. The generator is owned here and released in dispose.
 */
package jp.co.galmemex.biz.util.poweruptool.functions.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.util.poweruptool.util.Disposable;

public class SoundFunctions implements Disposable{
    private final Context mContext;
    
    private final ToneGenerator m_buzzer;
    public SoundFunctions(Context aContext) {
        this.mContext = aContext;
        m_buzzer = new ToneGenerator(
                AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    }
    
    @Invocable
    public int getBuzzerVolume() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int now_volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        
        // Truncating percentage, e.g. volume 5 of max 7 gives 71.
        return (int) (((float)(now_volume)/(float)max_volume)*100);
    }
    
    @Invocable
    public void setBuzzerVolume(int volume) {
        
        // The requested percentage is clamped to 0–100 first.
        if(volume > 100){
            volume = 100;
        }
        
        if(volume < 0){
            volume = 0;
        }
        
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // The percentage is scaled back to stream steps with integer division, e.g. 50 with max 7
        // gives step 3.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,volume*max_volume/100,AudioManager.FLAG_PLAY_SOUND);
    }
    
    @Invocable
    public void playBuzzer(int toneType, int duration) {
        // Any running tone stops first, so a negative toneType only silences the buzzer.
        stopBuzzer();

        if(toneType < 0){
            return ;
        }
        
        // Negative durations become -1, which ToneGenerator plays until stopTone.
        if(duration < 0){
            duration = -1;
        }
        
        m_buzzer.startTone(toneType,duration);
}
    
    @Invocable
    public void stopBuzzer() {
        m_buzzer.stopTone();
}

    @Override
    public void dispose() {
        m_buzzer.release();
    }
}
