/*
 * Reports and changes Wi-Fi state for remote callers using the WifiManager fetched once at
 * construction: whether Wi-Fi is enabled, the signal strength of the current connection as a
 * coarse level, and switching Wi-Fi on or off. Nothing is held that needs releasing.
 */
package jp.co.galmemex.biz.util.poweruptool.functions.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.util.poweruptool.util.Disposable;

public class WifiFunctions implements Disposable {
	private final Context mContext;
	
    private final WifiManager mWifiManager;
	
	public WifiFunctions(Context aContext) {
		mContext = aContext;
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	}
	
	@Invocable
	public boolean getWLANStatus() {
	    // Only the fully enabled state counts; enabling or disabling in progress reports false.
	    return mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
	
	@Invocable
	public int getWLANLevel() {
	    WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
        // The RSSI of the current connection is mapped to one of five levels, 0 to 4.
        return WifiManager.calculateSignalLevel(wifiinfo.getRssi(), 5);
	}
	
	@Invocable
	public void setEnabledWLAN(boolean enable) {
	    if(enable){
            mWifiManager.setWifiEnabled(true);
        }else{
            mWifiManager.setWifiEnabled(false);
        }
	}
	
    @Override
    public void dispose() {
        // no dispose needed
        
    }
}
