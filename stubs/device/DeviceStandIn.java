/*
 * STAND-IN, not the device: plays the part of the Casio ET-L10's own hardware, which Robolectric
 * does not have. It gives the battery level (a sticky ACTION_BATTERY_CHANGED), the Wi-Fi signal
 * (Robolectric's signal level) and the scanner engine, which answers each soft trigger with the
 * next barcode of its list, and with nothing once the list is empty.
 */
package device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.BizBarcodeManager;

import org.robolectric.shadows.ShadowWifiManager;

public class DeviceStandIn {

    /** The barcodes the scanner reads, in order: symbology id and text. */
    public final Queue<Pair<Integer, String>> barcodes = new ConcurrentLinkedQueue<>();

    /**
     * @param batteryLevel battery level, 0..100
     * @param wifiSignalPercent Wi-Fi signal strength, 0..100
     */
    public static DeviceStandIn install(final Context context, final int batteryLevel,
            final int wifiSignalPercent) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowWifiManager.setSignalLevelInPercent(wifiSignalPercent / 100f);

        final DeviceStandIn device = new DeviceStandIn();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                final Pair<Integer, String> barcode = device.barcodes.poll();
                if (barcode != null) {
                    c.sendBroadcast(new Intent("android.intent.action.SCANRESULT")
                            .putExtra("value", barcode.second)
                            .putExtra("type", barcode.first.intValue())
                            .putExtra("bytedata", barcode.second.getBytes(StandardCharsets.UTF_8)));
                }
            }
        }, new IntentFilter(BizBarcodeManager.INTENT.SCANNER_SOFTTRIGGER_ON));
        return device;
    }
}
