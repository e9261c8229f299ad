package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.os.Vibrator;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import device.DeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BoundClient client;

    @Before
    public void bind() throws Exception {
        DeviceStandIn.install(app, 37, 100);
        client = new BoundClient(false);
    }

    /**
     * fail throws AssertionError, which is not an Exception, so the catch does not swallow it. A
     * call that returns normally therefore fails the test, and any thrown exception passes only if
     * its message contains the given text.
     */
    private void assertError(final String function, final String args, final String message) {
        try {
            client.call(function, args);
            fail(function + " gave no error");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void callsByNameAndNamesAnUnknownFunction() throws Exception {
        // 37 is the battery level installed in bind, returned as text.
        assertEquals("37", client.call("getBatteryLevel", "[]"));
        // An unknown name fails with a message that quotes the name.
        assertError("nosuch", "[]", "'nosuch'");
    }

    @Test
    public void switchesWifiAndReadsItsLevel() throws Exception {
        // setEnabledWLAN returns no result text (null), and the status then reads back as "false"
        // or "true" text.
        assertNull(client.call("setEnabledWLAN", "[false]"));
        assertEquals("false", client.call("getWLANStatus", "[]"));
        client.call("setEnabledWLAN", "[true]");
        assertEquals("true", client.call("getWLANStatus", "[]"));
        // With the signal installed at 100 percent, the level reads back as 4.
        assertEquals("4", client.call("getWLANLevel", "[]"));
    }

    @Test
    public void setsBuzzerVolumeClampedAndPlaysATone() throws Exception {
        // A set value of 50 reads back as 42, so the volume is stored in steps rather than as
        // given. 150 and -5 are clamped to 100 and 0.
        client.call("setBuzzerVolume", "[50]");
        assertEquals("42", client.call("getBuzzerVolume", "[]")); // 3 of 7 steps
        client.call("setBuzzerVolume", "[150]");
        assertEquals("100", client.call("getBuzzerVolume", "[]"));
        client.call("setBuzzerVolume", "[-5]");
        assertEquals("0", client.call("getBuzzerVolume", "[]"));

        // The tone type and the 200 ms duration are passed as the two int arguments and checked on
        // the last tone Robolectric recorded.
        client.call("playBuzzer", "[" + ToneGenerator.TONE_PROP_BEEP + ", 200]");
        final List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        assertEquals(ToneGenerator.TONE_PROP_BEEP, tones.get(tones.size() - 1).type());
        assertEquals(Duration.ofMillis(200), tones.get(tones.size() - 1).duration());
        assertNull(client.call("stopBuzzer", "[]"));
    }

    @Test
    public void startsAndStopsVibration() throws Exception {
        final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // 500 is read back from the shadow as the vibration length in milliseconds.
        client.call("startVibration", "[500]");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        client.call("stopVibration", "[]");
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void givesTheDevicesOwnAnswers() throws Exception {
        // Each expected value is the exact text the service returns for these calls: negative
        // codes, false, null, or, for the two input-mode functions, an error naming the function.
        assertEquals("-1", client.call("setAreaSize", "[2]"));
        assertEquals("-1", client.call("getAreaSize", "[]"));
        assertEquals("-1", client.call("setCenterMode", "[true]"));
        assertEquals("-2", client.call("getCenterMode", "[]"));
        assertEquals("false", client.call("setUserDefineKey", "[1, 2]"));
        assertEquals("-1", client.call("getUserDefineKey", "[1]"));
        assertError("setInputMode", "[1]", "setInputMode");
        assertError("getInputMode", "[]", "getInputMode");
        assertNull(client.call("systemReboot", "[]"));
        assertNull(client.call("systemShutdown", "[]"));
    }

    @Test
    public void unbindReleasesReceiverAndScanner() throws Exception {
        // Clearing the list first means the last broadcast checked below is one sent from the
        // unbind onward.
        shadowOf(app).clearBroadcastIntents();
        client.unbind();

        // After unbind, no receiver is left for the user-message or scan-result actions. The last
        // broadcast closes the scanner with SCANNER_OPENCLOSE false; the default true makes a
        // missing extra fail.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("device.common.USERMSG")));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.intent.action.SCANRESULT")));
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final Intent last = sent.get(sent.size() - 1);
        assertEquals(BizBarcodeManager.INTENT.SCANNER_OPENCLOSE, last.getAction());
        assertFalse(last.getBooleanExtra(BizBarcodeManager.INTENT.SCANNER_OPENCLOSE, true));
    }

    /** How many live threads run the given class (an anonymous Runnable of HardwareController). */
    private static long threadsRunning(final String runnableClass) {
        // Counts threads whose current stack has a frame of the given class, so a thread counts
        // only while it is running inside that Runnable.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(runnableClass))).count();
    }

    @Test
    public void unbindDuringAContinuousScanEndsItsLoop() throws Exception {
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // An uncaught exception on any other thread, such as the scan loop after unbind, is
        // collected here instead of being lost; the finally block resets the handler to null.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            client.call("startScanBarcodeContinuous", "[0]");
            BoundClient.idle(200);
            client.unbind();
            // The 300 ms of idling gives the continuous-scan loop time to notice the unbind before
            // the checks.
            BoundClient.idle(300);
            assertEquals(List.of(), crashes);
            // No thread may still be inside the continuous-scan Runnable after the unbind.
            assertEquals(0, threadsRunning(HardwareController.class.getName() + "$2"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void ledEndsItsThreadAndWakeLockAtTheNextCallAndAtDispose() throws Exception {
        final String ledThread = HardwareController.class.getName() + "$1";
        final HardwareController controller = new HardwareController(app);
        // This first setLED call takes a wake lock. The second call releases that lock, yet
        // exactly one LED thread is still counted after it. dispose then ends that thread and
        // releases the latest wake lock. The 100 ms sleeps give the thread time to react.
        controller.setLED(1, 500, 500, true);
        final PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        controller.setLED(0, 0, 0, false);
        Thread.sleep(100);
        assertFalse(first.isHeld());
        assertEquals(1, threadsRunning(ledThread));

        controller.dispose();
        Thread.sleep(100);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, threadsRunning(ledThread));
    }
}
