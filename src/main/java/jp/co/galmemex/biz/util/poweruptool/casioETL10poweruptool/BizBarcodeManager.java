/*
 * Drives a barcode scanner that is controlled only through broadcast intents: each setter sends
 * one action intent with its value as an extra, and results come back as a SCANRESULT broadcast
 * caught by an inner receiver registered in the constructor. A caller starts a scan with
 * startScanBarcode, polls with waitForScanBarcode until the receiver sets the read status or the
 * timeout or end flag stops the wait, then reads the result with getScanBarcode, which in
 * multi-scan mode also forwards it to the listener. The receiver and the polling thread share the
 * volatile result fields. finalizeBarcodeManager stops the trigger, closes the scanner and
 * unregisters the receiver, so it belongs once at the end.
 */
package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * manager to get character data from barcode scanner
 *
 */
public class BizBarcodeManager{


	/**
	 * Callback for multi-scan results; it receives the converted barcode type paired with the raw
	 * bytes.
	 */
	public interface BizBarcodeManagerListener{

		void onData(Pair<Integer, byte[]> barcodeData);
	}
	/**
	 * Action strings for the broadcasts the scanner listens to; most setters also use the action
	 * string as the extra key for their value.
	 */
	public static class INTENT {

		public static final String SCANNER_OPENCLOSE = "android.intent.action.BARCODESCAN";
		public static final String SCANNER_TRIGGERKEY_TIMEOUT = "android.intent.action.TIMEOUT";
		public static final String SCANNER_TRIGGERKEY_OFF = "android.intent.action.NOTSCANBYTRIGGERKEY";
		public static final String SCANNER_TRIGGERKEY_ON = "android.intent.action.SCANBYTRIGGERKEY";
		public static final String SCANNER_DEFAULTALL = "android.intent.action.DEFAULT";
		public static final String SCANNER_OUTPUT_TYPE = "android.intent.action.BARCODEOUTPUT";
		public static final String SCANNER_ENABLE_SYMBOLOGY = "android.intent.action.ENABLESYMBOLOGIES";
		public static final String SCANNER_notficationvibrate = "android.intent.action.VIBRATE";
		public static final String SCANNER_notficationsound = "android.intent.action.BEEP";
		public static final String SCANNER_notficationfailuresound = "android.intent.action.FAILUREBEEP";
		public static final String SCANNER_SOFTTRIGGER_ON = "android.intent.action.BARCODESTARTSCAN";
		public static final String SCANNER_SOFTTRIGGER_OFF = "android.intent.action.BARCODESTOPSCAN";
		public static final String SCANNER_LIGHT = "android.intent.action.LIGHT";
		public static final String SCANNER_TERMINATOR = "android.intent.action.TERMINATOR";
		public static final String SCANNER_SETTING = "android.intent.action.LAUNCH_SCANSETTING";
	}


	private BizBarcodeManagerListener m_listener = null;

	/**
	 * Poll step in milliseconds used by waitForScanBarcode and reminddata; each loop adds it to
	 * both elapsed counters.
	 */
	private final int INTERVAL_SCAN = 100;		// sleep time for scan completion
	private boolean m_isTimeout;					// timeout flag
	/**
	 * Zero until setTimeout is called; startScanBarcode replaces any value of zero or below with
	 * 7000 ms.
	 */
	private int m_timeoutMs;					// barcode scan timeout

	private Context mContext;

	/**
	 * 0 selects single scan and 1 multi scan; any other value sets no trigger timeout and leaves
	 * waitForScanBarcode ending only on a read.
	 */
	private int m_scantype;
	/**
	 * Only its sign is checked: in multi-scan mode a value above zero lets repeated identical data
	 * reach the listener.
	 */
	private int m_sameInterval;

	/**
	 * Last data sent to the listener; getScanBarcode compares by content so identical repeats can
	 * be suppressed.
	 */
	private byte[] m_oldrawData;
	/**
	 * Set by finalizeBarcodeManager to end a multi-scan wait loop; volatile so the polling thread
	 * sees the change.
	 */
	private volatile boolean m_scanend;

	private ScanResultReceiver mScanResultReceiver;
	private AtomicBoolean m_scanFlg = new AtomicBoolean(false);
	private AtomicBoolean m_scanWait = new AtomicBoolean(false);
	private String mcasioAIM;
	private volatile int mbarcodeType;
	private String mscanResult;
	/**
	 * 0 before a read and 1 once the receiver has stored a result; startScanBarcode resets it to
	 * 0.
	 */
	private volatile int m_readStatus;
	private volatile byte[] m_data;
    private ArrayList<Pair<Integer, byte[]>> mm_data;

    /**
     * The receiver is registered before initBarcodeManager sends its broadcasts and stays
     * registered until finalizeBarcodeManager.
     */
    public BizBarcodeManager(Context context) {
		mContext = context;
		mScanResultReceiver = new ScanResultReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SCANRESULT");
		mContext.registerReceiver(mScanResultReceiver, filter);
		m_scanWait.set(false);
		initBarcodeManager();
	}

	public void setBizBarcodeManagerListener(BizBarcodeManagerListener listener)
	{
		m_listener = listener;
	}

	/**
	 * Clears the wait flag that startScanBarcode sets; isScanWait reports it.
	 */
	public void onScanMessage(Intent intent) {

		m_scanWait.set(false);

	}

	public boolean isScanWait(){
		return m_scanWait.get();
	}


	/**
	 * initialize the manager.<br>
	 * be called from startup
	 * @return success - true / fail - false
	 */
	public boolean initBarcodeManager() {

		// Opening comes first, then all settings are reset to default, then a symbology is
		// enabled, so the enable is not undone by the reset.
		openScanner();
		setDefaultAll();
		setSymbologyEnable(99, 1);

		try {
			// Sentinel bytes, so the first multi-scan read almost surely differs and reaches the
			// listener.
			m_oldrawData = "fast-sample".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * start barcode scan.
	 *
	 * @param scantype scan type 0:auto 1:beep
	 * @param scaninterval use only for beep
	 */
	public void startScanBarcode(int scantype, int scaninterval) {

		if (m_timeoutMs <= 0) {
			m_timeoutMs = 7000;
		}

		m_scantype = scantype;
		m_sameInterval = scaninterval;

		// Clears the previous result so the new scan starts from empty fields.
		m_data = null;
		mbarcodeType = 0;
		mscanResult = "";

		// Integer division truncates: 7500 ms gives 7 seconds, and anything under 1000 ms gives 0.
		int secTimeout = m_timeoutMs / 1000;

			// The trigger key timeout is capped at 10 seconds: 15000 ms sends 10 in single scan,
			// while multi scan always sends 10 and relies on the restart in waitForScanBarcode.
			if (scantype == 0) {
				// single scan
				if (secTimeout > 10) {
					setTriggerKeyTimeout(10);
				} else {
					setTriggerKeyTimeout(secTimeout);
				}
			} else if (scantype == 1) {
				// multi scan
				setTriggerKeyTimeout(10);
			}

		setOutputType(1); // set output data format
		setTRIGGEROFF();

		m_isTimeout = false;
		m_scanWait.set(true);

		// Reset just before the trigger starts so a result from an earlier scan cannot end the
		// next wait.
		m_readStatus = 0; // 0: NONE SCAN
		softtriggerON();


	}

	/**
	 * waiting barcode scan reading complete.
	 *
	 * @return scan success - true / timeout - false
	 */
	public boolean waitForScanBarcode() {
		// Polls every 100 ms instead of blocking; returns true only when the receiver has set
		// m_readStatus to 1.
		boolean isScan = false;
		m_scanend = false;
		int count = 0;
		int countreset = 0;
		try {
			while (true) {

				// check scan completion
				Thread.sleep(INTERVAL_SCAN);
				// Example: with a 7000 ms timeout in single scan, the loop stops after 70 sleeps;
				// since the timeout is tested before the read status, a result arriving in that
				// final step is reported as a timeout.
				count += INTERVAL_SCAN;
				countreset += INTERVAL_SCAN;


				// single scan
				// check timeout
				if (count >= m_timeoutMs && m_scantype == 0) {
					break;
				}


				// multi scan
				if (m_scanend && m_scantype == 1) {
					// Multi scan has no time limit here; it ends only on a read or when
					// finalizeBarcodeManager sets the end flag.
					break;
				}

				// check scan flag
				if (m_readStatus == 1) {
					isScan = true;
					break;
				}
				// restart the soft trigger every 10 seconds
				if (countreset > 10000) {
					// Once more than 10000 ms pass without a read, the trigger is stopped, given a
					// fresh 10-second timeout and restarted; for example the first restart happens
					// after the 101st sleep, when the counter reaches 10100.
					softtriggerOFF();
					setTriggerKeyTimeout(10);
					softtriggerON();

					countreset = 0;
				}
			}
			// set timeout flag
			if (!isScan) {
				// Marks that the wait ended without a read, whether by timeout or by the end flag.
				m_isTimeout = true;
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt status for the caller; isScan stays false and m_isTimeout is
			// not set.
			Thread.currentThread().interrupt();
		}

		return isScan;
	}

	/**
	 * Clears the timeout flag and pauses for one poll step.
	 */
	public void reminddata(){
		m_isTimeout = false;

		try {
			Thread.sleep(INTERVAL_SCAN);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Get data of barcode scan.
	 *
	 * @return barcode data List<Pair<Integer,byte[]>>
	 */
	public ArrayList<Pair<Integer,byte[]>> getScanBarcode() {
		// Returns an empty list when no read has arrived, otherwise exactly one entry.
		ArrayList<Pair<Integer, byte[]>> rawDataList = new ArrayList<Pair<Integer,byte[]>>();

		if (m_readStatus == 1) {

			String aim = String.valueOf(mbarcodeType);
			// Unknown codes become -1 instead of failing.
			int type = convertAimToBarcodeType(aim);

			Pair<Integer,byte[]> value = new Pair<Integer,byte[]>(type, m_data);
			rawDataList.add(value);

			// Arrays.equals compares content and treats two null arrays as equal.
			boolean equal = Arrays.equals(m_oldrawData, m_data);

				// In multi scan new data always goes to the listener and becomes the comparison
				// base, while identical data goes only when m_sameInterval is positive; single
				// scan never calls the listener and relies on the returned list.
				if (m_scantype == 1 && !equal) {
					// invoke call back by barcode data in beep mode

					onBarcodeData(value);
					m_oldrawData = m_data;

				} else if (m_scantype == 1 && m_sameInterval > 0) {

					onBarcodeData(value);
				}

		}

		return rawDataList;
	}

	/**
	 * Runs on the caller's thread and does nothing while no listener is set.
	 */
	public void onBarcodeData(Pair<Integer,byte[]> value){
		if(m_listener != null)
		{
			m_listener.onData(value);
		}
	}


	/**
	 * Finalize the barcode manager.
	 *
	 * @return success - true / fail - false
	 */
	public boolean finalizeBarcodeManager() {

		// set flag of scan completion
		m_scanend = true;

		// Unregistering a receiver that is no longer registered throws IllegalArgumentException,
		// so this method must run only once.
		softtriggerOFF();
		closeScanner();
		mContext.unregisterReceiver(mScanResultReceiver);

		return true;
	}




	/**
	 * set scan timeout.
	 *
	 * @param timeout scan timeout
	 *
	 */
	public void setTimeout(int timeout) {

		// Negative values are ignored; zero is stored and later replaced by the 7000 ms default at
		// the next scan start.
		if (0 > timeout) {
			return;
		}

		m_timeoutMs = timeout;
	}




	/**
	 * Uses the action string as the extra key: true opens the scanner, and closeScanner sends
	 * false.
	 */
	public void openScanner(){
    	if (mContext != null) {
			Intent _intent = new Intent(INTENT.SCANNER_OPENCLOSE);
			_intent.putExtra(INTENT.SCANNER_OPENCLOSE, true);
			mContext.sendBroadcast(_intent);
		}
	}

	public void closeScanner(){
		if (mContext != null) {
			Intent _intent = new Intent(INTENT.SCANNER_OPENCLOSE);
			_intent.putExtra(INTENT.SCANNER_OPENCLOSE, false);
			mContext.sendBroadcast(_intent);
		}
	}

	public void setDefaultAll(){
		if (mContext != null) {
    		Intent _intent = new Intent(INTENT.SCANNER_DEFAULTALL);
    		mContext.sendBroadcast(_intent);
    	}
    }

	public void setOutputType(int outputType){
		if (mContext != null) {
    		Intent _intent = new Intent(INTENT.SCANNER_OUTPUT_TYPE);
    		_intent.putExtra(INTENT.SCANNER_OUTPUT_TYPE, outputType);
    		mContext.sendBroadcast(_intent);
    	}
	}

	public void setTriggerKeyTimeout(int sec){
		if (mContext != null) {
    		Intent _intent = new Intent(INTENT.SCANNER_TRIGGERKEY_TIMEOUT);
    		_intent.putExtra(INTENT.SCANNER_TRIGGERKEY_TIMEOUT, sec);
    		mContext.sendBroadcast(_intent);
    	}
	}

	public void setTRIGGEROFF(){
		if (mContext != null) {
    		Intent _intent = new Intent(INTENT.SCANNER_TRIGGERKEY_OFF);
    		mContext.sendBroadcast(_intent);
    	}
	}

	public void softtriggerON(){
		if (mContext != null) {
    		Intent _intent = new Intent(INTENT.SCANNER_SOFTTRIGGER_ON);
    		mContext.sendBroadcast(_intent);
    	}
	}

	public void softtriggerOFF(){
		if (mContext != null) {
    		Intent _intent = new Intent(INTENT.SCANNER_SOFTTRIGGER_OFF);
    		mContext.sendBroadcast(_intent);
    	}
	}

	/**
	 * An enable value other than 0 or 1 sends the intent without an enable extra.
	 */
	public void setSymbologyEnable(int AIM, int enable){
		if (mContext != null) {
    		Intent _intent = new Intent(INTENT.SCANNER_ENABLE_SYMBOLOGY);
    		_intent.putExtra("symbologies", AIM);
    		if(enable == 1){
    			_intent.putExtra("enable", true);
    		}else if(enable == 0){
    			_intent.putExtra("enable", false);
    		}
    		mContext.sendBroadcast(_intent);
    	}
	}

	public void setnotficationvibrate(int enable){
		if (mContext != null) {
    		Intent _intent = new Intent(INTENT.SCANNER_notficationvibrate);
    		if(enable == 1){
    			_intent.putExtra(INTENT.SCANNER_notficationvibrate, true);
    		}else if(enable == 0){
    			_intent.putExtra(INTENT.SCANNER_notficationvibrate, false);
    		}
    		mContext.sendBroadcast(_intent);
    	}
	}

	public void setnotficationsound(int enable){
		if (mContext != null) {
    		Intent _intent = new Intent(INTENT.SCANNER_notficationsound);
    		if(enable == 1){
    			_intent.putExtra(INTENT.SCANNER_notficationsound, true);
    		}else if(enable == 0){
    			_intent.putExtra(INTENT.SCANNER_notficationsound, false);
    		}
    		mContext.sendBroadcast(_intent);
    	}
	}

	public void setnotficationfailuresound(int enable){
		if (mContext != null) {
    		Intent _intent = new Intent(INTENT.SCANNER_notficationfailuresound);
    		if(enable == 1){
    			_intent.putExtra(INTENT.SCANNER_notficationfailuresound, true);
    		}else if(enable == 0){
    			_intent.putExtra(INTENT.SCANNER_notficationfailuresound, false);
    		}
    		mContext.sendBroadcast(_intent);
    	}
	}

//*****************************************************************************************//
	/********************************** Broadcast Intent  ***********************************/
	public class ScanResultReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Runs on the main thread by default; m_readStatus is written last, so a poller that
    		// reads 1 also sees the stored data through volatile ordering.
    		if (intent.getAction().equals("android.intent.action.SCANRESULT")) {
    			String scanResultStr = intent.getStringExtra("value");
    			// A missing type extra gives 0, which convertAimToBarcodeType maps to -1.
    			int barcodetype = intent.getIntExtra("type", 0);
    			byte[] rawData = intent.getByteArrayExtra("bytedata");
    			mcasioAIM = String.valueOf(barcodetype);
    			mbarcodeType = barcodetype;
    			mscanResult = scanResultStr;
    			m_data = rawData;
    			m_readStatus = 1;
    		}
    	}
    }

	/**
	 * convert the scanner's symbology code to the barcode type.
	 *
	 * @param aim symbology code as string
	 * @return barcode type, -1 if unsupported
	 */
	public static int convertAimToBarcodeType(String aim) {

		// Compares the decimal string of the code against a fixed table; an unlisted code,
		// including "0", returns -1, and a null argument throws NullPointerException.
		if (aim.equals("100")) {
			return 1;
		}
		else if (aim.equals("68")) {
			return 2;
		}
		else if (aim.equals("69")) {
			return 3;
		}
		else if (aim.equals("99")) {
			return 4;
		}
		else if (aim.equals("122")) {
			return 5;
		}
		else if (aim.equals("101")) {
			return 9;
		}
		else if (aim.equals("106")) {
			return 11;
		}
		else if (aim.equals("105")) {
			return 12;
		}
		else if (aim.equals("98")) {
			return 13;
		}
		else if (aim.equals("97")) {
			return 14;
		}
		else if (aim.equals("103")) {
			return 16;
		}
		else if (aim.equals("115")) {
			return 17;
		}
		else if (aim.equals("121")) {
			return 18;
		}
		else if (aim.equals("3")) {
			return 20;
		}
		else if (aim.equals("72")) {
			return 22;
		}
		else if (aim.equals("73")) {
			return 23;
		}
		else if (aim.equals("120")) {
			return 24;
		}
		else if (aim.equals("114")) {
			return 25;
		}
		else if (aim.equals("119")) {
			return 26;
		}
		else if (aim.equals("82")) {
			return 27;
		}

		// unsupported format
		return -1;
	}

	/**
	 * set buzzer enable.
	 *
	 * @param soundId
	 *            notification type (1: success, 2: failure)
	 * @param enable
	 */
	public void setNotificationBuzzer(int soundId, boolean enable) {
		// Ids other than 1 or 2 send nothing.
		if (soundId == 1) {
			if (enable) {
				setnotficationsound(1);
			} else {
				setnotficationsound(0);
			}
		} else if (soundId == 2) {
			if (enable) {
				setnotficationfailuresound(1);
			} else {
				setnotficationfailuresound(0);
			}
		}
	}

	/**
	 * set vibrator enable.
	 *
	 * @param vibratorId
	 *            notification type (1: success)
	 * @param enable
	 */
	public void setNotificationVibrator(int vibratorId, boolean enable) {
		if (vibratorId == 1) {
			if (enable) {
				setnotficationvibrate(1);
			} else {
				setnotficationvibrate(0);
			}
		}
	}

	/**
	 * These area and center-mode methods return fixed values and send no broadcast.
	 */
	public int getAreaSize() {
		return -1;
	}

	public int getCenterMode() {
		return -2;
	}

	/**
	 * get buzzer enable status.
	 *
	 * @param soundId
	 *            notification type
	 * @return always false
	 */
	public boolean getNotificationBuzzer(int soundId) {

		// Returns false without querying the scanner.
		return false;
	}

	/**
	 * get vibrator enable status.
	 *
	 * @param vibratorId
	 *            notification type
	 * @return always false
	 */
	public boolean getNotificationVibrator(int vibratorId) {

		return false;
	}

	public int setAreaSize(int areaSize) {
		return -1;
	}

	public int setCenterMode(boolean enable) {
		return -1;
	}

}
