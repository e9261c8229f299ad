/*
 * Checks InvokeHelper with real function classes. Arguments are converted to the method's int and
 * boolean parameters before any call is made, and adding a second instance whose function names
 * are already held is refused.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.functions.NotificationFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.PowerFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvokeHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void convertsArgumentsToIntAndBoolean() throws Exception {
        final InvokeHelper helper = new InvokeHelper(app).add(new NotificationFunctions(app));
        // [2, false] converts to the int and the boolean parameters; the call returns "true" as
        // text and sends exactly one broadcast.
        assertEquals("true", helper.invoke("setNotificationBuzzer", new JSONArray("[2, false]")));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        // Each of these fails in conversion, before the method runs. "two" is not an int, 3 is not
        // a boolean for getBoolean, and [2] has no element at index 1. In each case the broadcast
        // count stays at 1.
        for (String args : new String[] {"[\"two\", false]", "[2, 3]", "[2]"}) {
            try {
                helper.invoke("setNotificationBuzzer", new JSONArray(args));
                fail(args + " was converted");
            } catch (JSONException expected) {
                // not called with arguments it cannot convert
                assertEquals(1, shadowOf(app).getBroadcastIntents().size());
            }
        }
    }

    @Test
    public void refusesADuplicatedFunctionName() {
        final InvokeHelper helper = new InvokeHelper(app).add(new PowerFunctions(app));
        try {
            helper.add(new PowerFunctions(app));
            fail("added twice");
        } catch (AssertionError e) {
            // The error message names the clashing function in quotes, here getBatteryLevel from
            // the second PowerFunctions.
            assertTrue(e.getMessage(), e.getMessage().contains("'getBatteryLevel'"));
        }
    }
}
