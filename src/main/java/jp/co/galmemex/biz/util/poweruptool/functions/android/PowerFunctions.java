/*
 * Reports the battery charge level to remote callers through one @Invocable method; it holds no
 * resources, so dispose does nothing.
 */
package jp.co.galmemex.biz.util.poweruptool.functions.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.util.poweruptool.util.Disposable;

public class PowerFunctions implements Disposable{
    
    private final Context mContext;
    public PowerFunctions(Context aContext) {
        this.mContext = aContext;
    }
    
    @Invocable
    public int getBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without subscribing; -1 is returned if the level extra is absent.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    @Override
    public void dispose() {
     // no dispose needed
    }
}
