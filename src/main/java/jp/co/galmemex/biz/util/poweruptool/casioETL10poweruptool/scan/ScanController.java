/*
 * Drives a barcode scanner entirely through broadcast intents and collects results from a
 * SCANRESULT broadcast. A receiver registered in the constructor stores the last result type,
 * bytes and a ready flag in static fields, so every instance shares them. A read follows a fixed
 * order: startScanBarcode resets the shared result and fires the soft trigger, waitForScanBarcode
 * polls the ready flag every 100 ms, and getScanBarcode converts the stored bytes and, in
 * continuous mode, hands them to the data listener. finalizeBarcodeManager ends a continuous wait,
 * closes the scanner and unregisters the receiver.
 */
package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Barcode manager that drives the scanner through broadcast intents.
 */
public class ScanController{

    /**
     * ScanType
     */
    public static class ScanningType {
        /** スキャンタイムアウト時 */
        public static final int STOP_IF_TIMEOUT_REACHED = 0x0000;
        /** 連続読み取り。onDataをコールする。 */
        public static final int CONTINUOUS = 0x0001;
    }
    
    /**
     * Holds one of the ScanningType values; it decides whether waiting stops on timeout or on
     * mScanEnd, and whether results reach the listener.
     */
    private int mScanType;
    /**
     * Above zero, getScanBarcode passes repeated identical data to the listener again; at zero or
     * below only changed data is passed.
     */
    private int mSameInterval;
    /**
     * Read on every pass of the wait loop; waitForScanBarcode clears it on entry, so it only ends
     * a wait when set after that wait has begun.
     */
    private volatile boolean mScanEnd;
    /**
     * Bytes of the last distinct continuous read, compared with Arrays.equals to detect repeats.
     */
    private byte[] mOldRawData;
    private OnDataListener mListener = null;
    /**
     * Timeout in milliseconds; zero or less is replaced by 7000 at the next startScanBarcode.
     */
    private int mTimeoutMs;



    public interface OnDataListener{
        public void onData(final ScanResult result);
    }

    public void setOnDataListener(final OnDataListener listener){
        mListener = listener;
    }

    private final int             INTERVAL_SCAN = 100;
    private Context               mContext;
    /**
     * Shared result state written by the static receiver: 1 means a result is stored, and only
     * startScanBarcode puts it back to 0.
     */
    private static volatile int   readStatus;
    private ScanResultReceiver    mScanResultReceiver;
    private static volatile byte[] readBarcodeData;
    private static volatile int   readBarcodeType;
    private AtomicBoolean         mScanWait     = new AtomicBoolean(false);

    public void onScanMessage(Intent p_msg) {
        // Unlock thread waiting for Scanning
        mScanWait.set(false);
    }

    public boolean isScanWait(){
        return mScanWait.get();
    }

    /**
     * Each instance registers its own receiver, but all receivers write the same static fields, so
     * results are not kept per instance.
     */
    public ScanController(final Context c){
        mContext = c;
        mScanResultReceiver = new ScanResultReceiver();
        IntentFilter f        = new IntentFilter();
        f.addAction("android.intent.action.SCANRESULT");
        c.registerReceiver(mScanResultReceiver, f);
        mScanWait.set(false);
        initBarcodeManager();
    }



    public boolean initBarcodeManager() {
        openScanner();
        setSymbologyEnable(99, 1);
        try {
            // Seeds the previous-data comparison so the first continuous read counts as new unless
            // its bytes equal this string. If the encoding call failed, mOldRawData would stay
            // null, and Arrays.equals then treats any non-null read as new.
            mOldRawData = "fast-sample".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }

    /** Starts a soft-triggered scan with the given scan type and same-data interval. */
    public void startScanBarcode(final int type, final int intervalMs) {

        // Example: with no setTimeout call mTimeoutMs is 0, becomes 7000, and time is 7, so a
        // timeout-mode scan sends a trigger timeout of 7; setTimeout(15000) gives 15, which is
        // clamped to 10. Continuous mode always sends 10.
        if (mTimeoutMs <= 0)  { mTimeoutMs = 7000; }
        this.mScanType = type;
        this.mSameInterval = intervalMs;
        // The shared result and readStatus are reset before the soft trigger fires, so a stale
        // result from the previous read cannot satisfy this wait.
        readBarcodeData   = null;
        readBarcodeType   = 0;

        int time = mTimeoutMs / 1000;
        if (type == ScanningType.STOP_IF_TIMEOUT_REACHED) {
            if (time > 10) {
                setTriggerKeyTimeout(10);
            } else {
                setTriggerKeyTimeout( time);
            }
        } else if (type == ScanningType.CONTINUOUS) {
            setTriggerKeyTimeout(10);
        }

        setOutputType(1);
        setTriggerOFF();
        mScanWait.set(true);
        readStatus = 0;

        softtriggerON();
    }


    /**
     * Waits until a scan result arrives, the timeout elapses or continuous scanning ends.
     * The soft trigger is restarted every 10 seconds.
     * @return true if a scan result was received
     */
    public boolean waitForScanBarcode() {

        boolean isScanResultEvent = false;
        mScanEnd = false;
        int count = 0, countreset = 0;
        try {
            while(true){
                // Each pass sleeps 100 ms first, so the earliest return comes after one interval;
                // with 7000 ms the timeout exit happens on the seventieth pass.
                Thread.sleep(INTERVAL_SCAN);
                count += INTERVAL_SCAN;
                countreset += INTERVAL_SCAN;

                // The exit test runs before the result test, so a result that lands on the same
                // pass as the timeout is reported as no result.
                if ((count >= mTimeoutMs && mScanType == ScanningType.STOP_IF_TIMEOUT_REACHED)
                        || (mScanEnd && mScanType == ScanningType.CONTINUOUS)) {
                    break;
                }

                // Continuous mode has no timeout exit; it leaves only on a result, on mScanEnd or
                // on interruption.
                if (readStatus == 1) {
                  isScanResultEvent = true;
                  break;
                }
                // countreset first exceeds 10000 on the 101st pass, at 10100 ms. The soft trigger
                // is then turned off, the 10-second trigger timeout is resent and the trigger is
                // turned on again.
                if (countreset > 10000) {
                  countreset = 0;
                  softtriggerOFF();
                  setTriggerKeyTimeout(10);
                  softtriggerON();
                }

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag; the result is false, because a seen result would
            // already have ended the loop before any interruption.
            Thread.currentThread().interrupt();
        }
        return isScanResultEvent;
      }
    /**
     * Only blocks the calling thread for one 100 ms interval and touches no scanner state.
     */
    public void reminddata() {

      try {
           Thread.sleep(INTERVAL_SCAN);
           } catch (InterruptedException e) {
             e.printStackTrace();
           }
    }

    public ScanResult getScanBarcode(){
        ScanResult result = null;
        // readStatus stays 1 after this call, so calling again before the next startScanBarcode
        // returns the same result once more.
        if (readStatus == 1) {
            // Null when the stored type has no mapping, for example the receiver's default type 0.
            result = ScanResult.fromCasioAIM(readBarcodeType, readBarcodeData);

            final boolean isSameData = Arrays.equals(mOldRawData, readBarcodeData);
            // Example in continuous mode: reading the same bytes twice with mSameInterval 0
            // notifies the listener once, while with mSameInterval 5 it notifies both times.
            // Timeout mode never notifies.
            if ((mScanType == ScanningType.CONTINUOUS) && !isSameData) {
                // not same as last read barcode data
                onBarcodeData(result);
                mOldRawData = readBarcodeData;
            } else if (mScanType == ScanningType.CONTINUOUS && mSameInterval > 0) {
                // It permits the barcode that it was the same as last read data.
                onBarcodeData(result);
            }
        }

        return result;
    }

    public void onBarcodeData(final ScanResult result) {
        if (mListener != null) {
            mListener.onData(result);
        }
    }

    /**
     * thread unlocking, Barcode Manager finalization
     * @return always true
     */
    public boolean finalizeBarcodeManager() {
      // Set first so a running continuous wait leaves on its next 100 ms pass; a wait begun
      // afterwards clears it on entry and is unaffected.
      mScanEnd = true;

        softtriggerOFF();
        closeScanner();
        // Unregisters the constructor's receiver; calling this twice makes unregisterReceiver
        // throw IllegalArgumentException.
        mContext.unregisterReceiver(mScanResultReceiver);
        return true;
    }


    public void setTimeout(final int timeout) {
        // Negative values are ignored; zero is stored but becomes 7000 at the next
        // startScanBarcode.
        if (timeout < 0) {
            return;
        }
        this.mTimeoutMs = timeout;
    }

    public void openScanner() {
        // Each broadcast helper sends nothing when the context is null; this one reuses the action
        // string as the boolean extra key, true to open and false to close.
        if (mContext != null) {
            final Intent intent = new Intent(INTENT.SCANNER_OPENCLOSE);
            intent.putExtra(INTENT.SCANNER_OPENCLOSE, true);
            mContext.sendBroadcast(intent);
        }
    }

    public void closeScanner() {
        if (mContext != null) {
            final Intent intent = new Intent(INTENT.SCANNER_OPENCLOSE);
            intent.putExtra(INTENT.SCANNER_OPENCLOSE, false);
            mContext.sendBroadcast(intent);
        }
    }

    public void setDefaultAll() {
        if (mContext != null) {
            final Intent intent = new Intent(INTENT.SCANNER_DEFAULTALL);
            mContext.sendBroadcast(intent);
        }
    }

    public void setOutputType(final int p_type) {
        if (mContext != null) {
            final Intent intent = new Intent(INTENT.SCANNER_OUTPUT_TYPE);
            intent.putExtra(INTENT.SCANNER_OUTPUT_TYPE, p_type);
            mContext.sendBroadcast(intent);
        }
    }

    public void setTriggerKeyTimeout(final int p_timeout) {
        if (mContext != null) {
            final Intent intent = new Intent(INTENT.SCANNER_TRIGGERKEY_TIMEOUT);
            intent.putExtra(INTENT.SCANNER_TRIGGERKEY_TIMEOUT, p_timeout);
            mContext.sendBroadcast(intent);
        }
    }

    public void setTriggerOFF() {
        if (mContext != null) {
            final Intent intent = new Intent(INTENT.SCANNER_TRIGGERKEY_OFF);
            mContext.sendBroadcast(intent);
        }
    }

    public void softtriggerON() {
        if (mContext != null) {
            final Intent intent = new Intent(INTENT.SCANNER_SOFTTRIGGER_ON);
            mContext.sendBroadcast(intent);
        }
    }

    public void softtriggerOFF() {
        if (mContext != null) {
            final Intent intent = new Intent(INTENT.SCANNER_SOFTTRIGGER_OFF);
            mContext.sendBroadcast(intent);
        }
    }

    /*
     * p_enable
     * 1:enable
     * 0:disable
     */
    public void setSymbologyEnable(final int p_symbology, final int p_enable) {
        // A p_enable other than 1 or 0 sends the intent with the symbology number but no enable
        // extra.
        if (mContext != null) {
            final Intent intent = new Intent(INTENT.SCANNER_ENABLE_SYMBOLOGY);
            intent.putExtra("symbologies", p_symbology);
            if (p_enable == 1) {
                intent.putExtra("enable", true);
            } else if (p_enable == 0) {
                intent.putExtra("enable", false);
            }
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * ScanResult receiver
     */
    public static class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("android.intent.action.SCANRESULT")) {
                // The type defaults to 0 when the extra is missing, and 0 has no mapping in
                // ScanResult, so such a read yields a null result.
                final int    readtype  = intent.getIntExtra("type", 0);
                final byte[] rawData   = intent.getByteArrayExtra("bytedata");
                // Type and bytes are written before readStatus; all three are volatile, so a
                // poller that sees readStatus 1 also sees these values.
                readBarcodeType  = readtype;
                readBarcodeData   = rawData;
                readStatus = 1;
            }
        }
    }

    /**
     * Intent actions understood by the scanner.
     */
    public static class INTENT{

        /** <h3>scanTrigger[on/off] method indicates that scanner can&#39;t be operated by Trigger Key.</h3>
         *         <p><b>ON</b> : Can use a Trigger Key.</p>
         *         <p><b>OFF</b> : Can&#39;t use a Trigger Key.</p>
         *
         */
        public static final String SCANNER_TRIGGERKEY_ON          = "android.intent.action.SCANBYTRIGGERKEY";
        /** <h3>scanTrigger[on/off] method indicates that scanner can&#39;t be operated by Trigger Key.</h3>
         *         <p><b>ON</b> : Can use a Trigger Key.</p>
         *         <p><b>OFF</b> : Can&#39;t use a Trigger Key.</p>
         *
         */
        public static final String SCANNER_TRIGGERKEY_OFF         = "android.intent.action.NOTSCANBYTRIGGERKEY";
        /** <h3>起動/終了</h3>
         *         <p>起動 : 扱うデバイスにBarcodeReaderを設置。</p>
         *         <p>終了 : 扱うデバイスにBarcodeReaderを撤去。</p>
         *
         */
        public static final String SCANNER_OPENCLOSE              = "android.intent.action.BARCODESCAN";
        /** <h3>点灯[on/off]</h3>
         *         <p><b>ON</b>  : 照準を当てるためレーザーライトを照射します。</p>
         *         <p><b>OFF</b> : 照準のためのレーザーライトを消します。</p>
         *
         */
        public static final String SCANNER_LIGHT                  = "android.intent.action.LIGHT";
        /** <h3>ソフトウェアトリガ[on/off]</h3>
         *         <p>ON  : ソフトウェアトリガを用いBarcodeReaderを起動する。</p>
         *         <p>OFF : ソフトウェアトリガを用いBarcodeReaderを終了する。</p>
         *
         */
        public static final String SCANNER_SOFTTRIGGER_ON         = "android.intent.action.BARCODESTARTSCAN";
        /** <h3>ソフトウェアトリガ[on/off]</h3>
         *         <p>ON  : ソフトウェアトリガを用いBarcodeReaderを起動する。</p>
         *         <p>OFF : ソフトウェアトリガを用いBarcodeReaderを終了する。</p>
         *
         */
        public static final String SCANNER_SOFTTRIGGER_OFF        = "android.intent.action.BARCODESTOPSCAN";
        /** <h3>スキャンの中止</h3>
         *         <p>読み取りを中止する。起動、点灯をOnに戻す。</p>
         *
         */
        public static final String SCANNER_TERMINATOR             = "android.intent.action.TERMINATOR";
        /** <h3>読取結果の出力方式</h3>
         *
         */
        public static final String SCANNER_OUTPUT_TYPE            = "android.intent.action.BARCODEOUTPUT";
        /** <h3>スキャン設定を行う</h3>
         *
         */
        public static final String SCANNER_SETTING                = "android.intent.action.LAUNCH_SCANSETTING";
        /** <h3>バーコード種別有効設定</h3>
         *        scanner initializing One-Dimentional/Two-dimentional setting without launching AssistScanner.
         *
         */
        public static final String SCANNER_ENABLE_SYMBOLOGY       = "android.intent.action.ENABLESYMBOLOGIES";
        /** <h3>デフォルトに戻す</h3>
         *        every setting value return to default.
         *
         */
        public static final String SCANNER_DEFAULTALL             = "android.intent.action.DEFAULT";
        /** <h3>Intentの設定</h3>
         *         <p>呼び出され方: 直接Intentを発行し指定します。</p>
         * @param Boolean true: 読み取り時ブザー ON
         * @param Boolean false: 読み取り時ブザー OFF
         */
        public static final String SCANNER_notficationsound       = "android.intent.action.BEEP";

        /** <h3>Intentの設定</h3>
         *         <p>呼び出され方: 直接Intentを発行し指定します。</p>
         * @param Boolean true: 読み取り時ブザー ON
         * @param Boolean false: 読み取り時ブザー OFF
         */
        public static final String SCANNER_notficationfailuresound= "android.intent.action.FAILUREBEEP";
        /** <h3>Intentの設定</h3>
         *         <p>呼び出され方: 直接Intentを発行し指定します。</p>
         * @param Boolean true: 読み取り時バイブレーション ON
         * @param Boolean false: 読み取り時バイブレーション OFF
         */
        public static final String SCANNER_notficationvibrate     = "android.intent.action.VIBRATE";
        /** <h3>トリガキーのタイムアウト（秒）</h3>
         *
         */
        public static final String SCANNER_TRIGGERKEY_TIMEOUT     = "android.intent.action.TIMEOUT";

    }
}
