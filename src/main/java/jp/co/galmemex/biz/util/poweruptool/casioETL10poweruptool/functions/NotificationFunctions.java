/*
 * Turns invocable buzzer and vibrator switches into broadcast intents for the scanner service. The
 * public setters map a type code and an on/off flag to 1 or 0. The private helpers turn that back
 * into a boolean extra on an intent, using the intent's action string as the extra key, and
 * broadcast it through the stored context. Nothing is read back: the getters report false whatever
 * the device state, and the context is the only state kept.
 */
package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.functions;

import android.content.Context;
import android.content.Intent;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable;
import jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.scan.ScanController.INTENT;

public class NotificationFunctions implements Disposable {

    /**
     * Used only by the private helpers; when it is null they return without broadcasting, yet the
     * public setters still report true.
     */
    private final Context mContext;


    public NotificationFunctions(final Context c) {
        mContext = c;
    }

    @Override
    public void dispose() {
        //TODO  Allow for disposal of resources as appropriate
    }

    /*
     * setNotificationBuzzer(type,status) ブザーの鳴動ON/OFF設定
     * type = 1 Success
     * type = 2 Failure
     * status true = enable
     * status false = disable
     */
    @Invocable
    public boolean setNotificationBuzzer(final int p_type, final boolean p_status) {
        // Type 1 drives the success beep and type 2 the failure beep; any other type sends
        // nothing, and true is still returned.
        if (p_type == 1) {
            if (p_status) {
                setnotficationsound(1);
            } else {
                setnotficationsound(0);
            }
        } else if (p_type == 2) {
            if (p_status) {
                setnotficationfailuresound(1);
            } else {
                setnotficationfailuresound(0);
            }
        }
        return true;
    }

    /*
     * getNotificationBuzzer(type) ブザーのON/OFF状態を取得
     * type = 1 Success
     * type = 2 Failure
     */
    @Invocable
    public boolean getNotificationBuzzer(final int p_type) {
        // Returns false for every type without asking the scanner, so callers cannot learn the
        // current buzzer setting from here.
        return false;
    }

    /*
     * setNotificationVibrator(type,status) バイブの鳴動ON/OFF
     * type = 1 Success
     * status true = enable
     * status false = disable
     */
    @Invocable
    public boolean setNotificationVibrator(final int p_type, final boolean p_status) {
        // Only type 1 is handled; for example type 2 with status true broadcasts nothing and still
        // returns true.
        if (p_type == 1) {
            if (p_status) {
                setnotficationvibrate(1);
            } else {
                setnotficationvibrate(0);
            }
        }
        return true;
    }

    /*
     * getNotificationVibrator(type) バイブのON/OFF状態を取得
     * type = 1 Success
     */
    @Invocable
    public boolean getNotificationVibrator(final int p_type) {
        return false;
    }

    /*
     * setnotficationsound
     * 1:enable
     * 0:disable
     */
    private void setnotficationsound(final int p_enable) {
        if (mContext == null) {
            return;
        }

        final Intent intent = new Intent(INTENT.SCANNER_notficationsound);
        // A value other than 1 or 0 still broadcasts the intent, but with no boolean extra
        // attached.
        if (p_enable == 1) {
            intent.putExtra(INTENT.SCANNER_notficationsound, true);
        } else if (p_enable == 0) {
            intent.putExtra(INTENT.SCANNER_notficationsound, false);
        }
        // sendBroadcast gives no result back, which is why the setters cannot report whether the
        // device applied the setting.
        mContext.sendBroadcast(intent);
    }

    /*
     * setnotficationfailuresound
     * 1:enable
     * 0:disable
     */
    private void setnotficationfailuresound(final int p_enable) {
        if (mContext == null) {
            return;
        }

        final Intent intent = new Intent(INTENT.SCANNER_notficationfailuresound);
        if (p_enable == 1) {
            intent.putExtra(INTENT.SCANNER_notficationfailuresound, true);
        } else if (p_enable == 0) {
            intent.putExtra(INTENT.SCANNER_notficationfailuresound, false);
        }
        mContext.sendBroadcast(intent);
    }

    /*
     * setnotficationvibrate
     * 1:enable
     * 0:disable
     */
    private void setnotficationvibrate(final int p_enable) {
        if (mContext == null) {
            return;
        }

        final Intent intent = new Intent(INTENT.SCANNER_notficationvibrate);
        if (p_enable == 1) {
            intent.putExtra(INTENT.SCANNER_notficationvibrate, true);
        } else if (p_enable == 0) {
            intent.putExtra(INTENT.SCANNER_notficationvibrate, false);
        }
        mContext.sendBroadcast(intent);
    }
}
