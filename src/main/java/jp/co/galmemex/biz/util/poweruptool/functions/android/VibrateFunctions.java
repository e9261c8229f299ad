/*
 * Starts and stops timed vibration for remote callers using the system Vibrator fetched once at
 * construction; it holds nothing to release.
 */
package jp.co.galmemex.biz.util.poweruptool.functions.android;

import android.content.Context;
import android.os.Vibrator;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.util.poweruptool.util.Disposable;

public class VibrateFunctions implements Disposable{
    private final Context mContext;
    
    private final Vibrator mVibrator;
    
    public VibrateFunctions(Context aContext) {
        this.mContext = aContext;
        this.mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    @Invocable
    public void startVibration(int milliseconds) {
        // Negative durations are clamped to 0 before reaching the vibrator.
        if(milliseconds <= 0){
            milliseconds = 0;
        }
        mVibrator.vibrate(milliseconds);
    }
    
    @Invocable
    public void stopVibration() {
        mVibrator.cancel();
    }

    @Override
    public void dispose() {
        // no dispose needed
    }
}
