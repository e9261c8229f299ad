/*
 * Tests barcode scanning through the bound service, with DeviceStandIn as the scanner engine. Each
 * test queues barcodes, and each soft trigger takes the next one and broadcasts it as a scan
 * result. Single scans return a JSON array of barcode objects, continuous scans post ReadBarcode
 * events to the client's list, and the notification setters are checked as broadcasts. After each
 * test, any scan is stopped and the client is unbound, so a running loop does not carry over into
 * the next test.
 */
package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Pair;

import java.util.List;

import device.DeviceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceStandIn device;
    private BoundClient client;

    @Before
    public void bind() throws Exception {
        device = DeviceStandIn.install(app, 80, 60);
        client = new BoundClient(false);
    }

    @After
    public void unbind() throws Exception {
        // stopScanBarcode is called after every test, including those that never started a scan.
        client.call("stopScanBarcode", "[]");
        BoundClient.idle(200); // the scan loop sees the stop within 100 ms
        client.unbind();
    }

    private void awaitEvents(final int count) throws InterruptedException {
        // Waits up to 500 rounds of idle(10), at least about 5 s, for count events, then idles 300
        // ms more so that an unwanted extra event shows up in the size checks.
        for (int i = 0; i < 500 && client.events.size() < count; i++) {
            BoundClient.idle(10);
        }
        BoundClient.idle(300); // room for a wrong extra event
    }

    private String eventData(final int index) throws Exception {
        assertEquals("ReadBarcode", client.events.get(index).name);
        // An event's data is a JSON object whose "data" field holds the barcode text.
        return new JSONObject(client.events.get(index).data).getString("data");
    }

    @Test
    public void singleScanReturnsTheBarcode() throws Exception {
        device.barcodes.add(new Pair<>(99, "4901234567894"));
        final JSONArray result = new JSONArray(client.call("startScanBarcode", "[3000]"));

        assertEquals(1, result.length());
        final JSONObject barcode = result.getJSONObject(0);
        // Symbology id 99 is reported as type "4", as convertAimToBarcodeType("99") gives below.
        // rawdata is the Base64 of the same text, trimmed because the encoded text may end with a
        // line break.
        assertEquals("4", barcode.getString("type"));
        assertEquals("4901234567894", barcode.getString("data"));
        assertEquals("NDkwMTIzNDU2Nzg5NA==", barcode.getString("rawdata").trim());
    }

    @Test
    public void singleScanTimesOutEmpty() throws Exception {
        final long start = System.currentTimeMillis();
        // With no barcode queued, the scan waits out the full 500 ms and returns an empty array.
        assertEquals("[]", client.call("startScanBarcode", "[500]"));
        assertTrue(System.currentTimeMillis() - start >= 500);
    }

    @Test
    public void continuousScanPostsEventsUntilStopped() throws Exception {
        // Two identical "A" reads and then a "B" are queued. With interval 0 the repeat is not
        // posted, so only two events arrive, although all three barcodes are consumed.
        device.barcodes.add(new Pair<>(99, "A"));
        device.barcodes.add(new Pair<>(99, "A"));
        device.barcodes.add(new Pair<>(100, "B"));
        client.call("startScanBarcodeContinuous", "[0]");
        awaitEvents(2);

        // the repeated "A" is not posted again with interval 0
        assertEquals(2, client.events.size());
        assertEquals("A", eventData(0));
        assertEquals("B", eventData(1));
        // Symbology id 100 is reported as type "1".
        assertEquals("1", new JSONObject(client.events.get(1).data).getString("type"));
        assertTrue(device.barcodes.isEmpty());
        // While a continuous scan runs, a single scan returns null instead of a result array.
        assertNull(client.call("startScanBarcode", "[500]"));

        client.call("stopScanBarcode", "[]");
        final Intent scanResult = new Intent("android.intent.action.SCANRESULT");
        // After the stop, exactly one scan-result receiver remains. The next single scan reads "C"
        // and returns it without posting another event.
        assertEquals(1, shadowOf(app).getReceiversForIntent(scanResult).size()); // the new manager's
        device.barcodes.add(new Pair<>(68, "C"));
        final JSONArray result = new JSONArray(client.call("startScanBarcode", "[3000]"));
        assertEquals("C", result.getJSONObject(0).getString("data"));
        assertEquals(2, client.events.size());
    }

    @Test
    public void continuousScanWithIntervalPostsRepeats() throws Exception {
        device.barcodes.add(new Pair<>(99, "A"));
        device.barcodes.add(new Pair<>(99, "A"));
        // Interval 1 lets the same text be posted again, so both "A" reads arrive as events.
        client.call("startScanBarcodeContinuous", "[1]");
        awaitEvents(2);

        assertEquals(2, client.events.size());
        assertEquals("A", eventData(0));
        assertEquals("A", eventData(1));
    }

    @Test
    public void notificationSettingsAreBroadcast() throws Exception {
        shadowOf(app).clearBroadcastIntents();
        // Each setter sends one broadcast. Here index 1 sets the sound extra, index 2 the
        // failure-sound extra, and the vibrator setter with index 1 sets the vibrate extra.
        client.call("setNotificationBuzzer", "[1, true]");
        client.call("setNotificationBuzzer", "[2, false]");
        client.call("setNotificationVibrator", "[1, true]");

        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(3, sent.size());
        assertTrue(sent.get(0).getBooleanExtra(BizBarcodeManager.INTENT.SCANNER_notficationsound, false));
        assertFalse(sent.get(1).getBooleanExtra(BizBarcodeManager.INTENT.SCANNER_notficationfailuresound, true));
        assertTrue(sent.get(2).getBooleanExtra(BizBarcodeManager.INTENT.SCANNER_notficationvibrate, false));
        // The getters return "false" here even though true was just set for index 1.
        assertEquals("false", client.call("getNotificationBuzzer", "[1]"));
        assertEquals("false", client.call("getNotificationVibrator", "[1]"));
    }

    @Test
    public void convertsSymbologyIdsToBarcodeTypes() {
        // Symbology id 99 maps to 4, 3 maps to 20, and 1 maps to -1.
        assertEquals(4, BizBarcodeManager.convertAimToBarcodeType("99"));
        assertEquals(20, BizBarcodeManager.convertAimToBarcodeType("3"));
        assertEquals(-1, BizBarcodeManager.convertAimToBarcodeType("1"));
    }
}
