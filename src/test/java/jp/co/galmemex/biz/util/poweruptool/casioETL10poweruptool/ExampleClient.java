package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool;

import android.util.Pair;

import device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example client, run by the README's start command (not by a plain mvn test):
 * -Dcalls="name [args]; ..." the calls in order, -Dbarcodes="symbologyId text; ..." what the
 * scanner reads, -Dbattery=0..100, -Dwifi=0..100 (signal strength).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleClient {

    @Test
    public void run() throws Exception {
        final DeviceStandIn device = DeviceStandIn.install(RuntimeEnvironment.getApplication(),
                Integer.getInteger("battery", 80), Integer.getInteger("wifi", 60));
        for (String barcode : System.getProperty("barcodes", "").split(";")) {
            final String[] part = barcode.trim().split("\\s+", 2);
            if (part.length == 2) {
                device.barcodes.add(new Pair<>(Integer.valueOf(part[0]), part[1]));
            }
        }

        final BoundClient client = new BoundClient(true);
        for (String call : System.getProperty("calls", "").split(";")) {
            final String[] part = call.trim().split("\\s+", 2);
            if (part[0].isEmpty()) {
                continue;
            }
            final String args = part.length == 2 ? part[1] : "[]";
            try {
                System.out.println(part[0] + " " + args + " -> " + client.call(part[0], args));
            } catch (Exception e) {
                System.out.println(part[0] + " " + args + " -> error: " + e.getMessage());
            }
            // time passes between a user's calls: the scanner and the service go on meanwhile
            BoundClient.idle(1000);
        }
        client.unbind();
    }
}
