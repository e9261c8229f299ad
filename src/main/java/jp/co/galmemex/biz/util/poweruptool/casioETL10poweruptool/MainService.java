/*
 * Bound Android service that lets an external client drive a hardware controller and a set of
 * Android helper objects through ExternalServiceStub. onBind builds the helpers and the
 * controller, wires the controller's data listener, and registers a receiver that forwards each
 * device.common.USERMSG broadcast to the controller; onUnbind tears the same objects down. When
 * the handshake succeeds, the helpers and this service are registered with the stub's invoke
 * helper so their @Invocable methods can be called remotely. Barcode data reaches the client
 * either as a JSON array returned by a blocking single scan or as ReadBarcode events posted
 * through the client callback.
 */
package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.util.poweruptool.functions.android.PowerFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.SoundFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.VibrateFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.WifiFunctions;
import jp.co.galmemex.biz.util.poweruptool.util.Disposable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service implements
		ExternalServiceStub.OnHandshakeSucceededListener {

	public static final String TAG = "CASIO_POWERUPTOOL";

	/**
	 * Created in onBind, handed to the invoke helper at handshake, and disposed in onUnbind.
	 */
	private Disposable[] mCommonFunctions; // common functions
	private HardwareController mController;
	/**
	 * Set at handshake and cleared on unbind; while null, barcode events are dropped.
	 */
	private IExternalServiceClientCallback mClientCallback;
	private BroadcastReceiver m_recv;

	/**
	 * True from startScanBarcodeContinuous until stopScanBarcode; while it is set,
	 * startScanBarcode returns null instead of scanning.
	 */
	private AtomicBoolean m_scanExe = new AtomicBoolean(false);

	/**
	 * Set by the broadcast receiver whenever a USERMSG intent arrives; startScanBarcode clears it
	 * before scanning and checks it after the wait.
	 */
	private boolean m_enddata;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");

		// The helpers must exist before the stub is built, because onHandshakeSucceeded registers
		// this array.
		mCommonFunctions = new Disposable[] { new WifiFunctions(this),
				new SoundFunctions(this), new VibrateFunctions(this),
				new PowerFunctions(this) };
		mController = new HardwareController(this);
		// Must follow the controller's creation, since setHardListener calls into mController.
		setHardListener();

		m_recv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records that a hardware message arrived during the current scan before the
				// intent is passed on.
				m_enddata = true;
				mController.onHardwareEvent(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("device.common.USERMSG");
		registerReceiver(m_recv, filter);

		// The stub runs the handshake and calls back onHandshakeSucceeded on this service.
		return new ExternalServiceStub.Builder(this)
				.setServiceName(MainService.class.getName())
				.setOnHandshakeSucceededListener(this).build();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");

		if (m_recv != null) {
			unregisterReceiver(m_recv);
			m_recv = null;
		}
		// The controller and helpers are released in turn; after this every @Invocable method of
		// this service would fail on the null controller.
		mController.dispose();
		mController = null;
		for (Disposable dispose : mCommonFunctions) {
			dispose.dispose();
		}
		mCommonFunctions = null;
		mClientCallback = null;

		// Returning false asks the system not to call onRebind for later binds.
		return false;
	}

	/**
	 * ハンドシェイクの成功通知コールバック。<br />
	 * Androidの機能を提供しているクラス群とこのサービスを {@link InvokeHelper}
	 * に登録します。<br />
	 * <br />
	 * ここで登録された対象オブジェクトのメソッドは、アノテーション @{@link Invocable}
	 * が付与されている場合、直接呼び出しの対象となります。<br />
	 * <br />
	 * {@inheritDoc}
	 * 
	 * @see ExternalServiceStub.OnHandshakeSucceededListener#onHandshakeSucceeded(ExternalServiceStub,
	 *      int, IExternalServiceClientCallback)
	 */
	@Override
	public void onHandshakeSucceeded(ExternalServiceStub impl,
			int offeredVersion, IExternalServiceClientCallback callback) {
		// Kept so that getDatafromHardwareControler can post events to this client.
		mClientCallback = callback;

		// register invocation targets for function call.
		impl.getInvokeHelper() //
				.add(mCommonFunctions) //
				.add(this);
	}

	@Invocable
	public int getInputMode() {
		return mController.getInputMode();
	}

	@Invocable
	public int getUserDefineKey(int keynum) {
		return mController.getUserDefineKey(keynum);
	}

	@Invocable
	public void setInputMode(int mode) {
		mController.setInputMode(mode);
	}

	@Invocable
	public boolean setUserDefineKey(int keynum, int data) {
		return mController.setUserDefineKey(keynum, data);
	}

	@Invocable
	public JSONArray startScanBarcode(int timeout) {

		
		// Cleared first so that only messages arriving during this call count.
		m_enddata = false;

		// A single scan is refused while a continuous scan runs, and the caller gets null rather
		// than an empty array.
		if(m_scanExe.get()){
			return null;
		}

		
		mController.startScanBarcode(timeout);
		// When the wait returns false but a hardware message did arrive, reminddata is called
		// before the results are read.
		if (!mController.waitForScanBarcode() && m_enddata) {
			mController.reminddata();
		}

		// A null result leaves the array empty.
		ArrayList<Pair<Integer, byte[]>> scandata = mController.getScanBarcode();
		JSONArray jsonArray = new JSONArray();

		if (scandata != null) {
			// get barcode ordered from the first one.
			for (int i = 0; i < scandata.size(); i++) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("type", scandata.get(i).first.toString());
					obj.put("data", new String(scandata.get(i).second));
					obj.put(
							"rawdata",
							Base64.encodeToString(scandata.get(i).second,
									Base64.DEFAULT));
				} catch (JSONException e) {
				}
				// The object is appended even if a put threw, so an entry can lack later keys.
				jsonArray.put(obj);
			}
		}


		return jsonArray;
	}

	@Invocable
	public void startScanBarcodeContinuous(int sameInterval) {
		mController.startScanBarcodeContinuous(sameInterval);
		// The flag is raised only after the controller has started, and it blocks single scans
		// until stopScanBarcode.
		m_scanExe.set(true);
	}
	
	@Invocable
	public void stopScanBarcode() {
		mController.stopScanBarcode();
		m_scanExe.set(false);
	}

	@Invocable
	public void systemReboot() {
		mController.systemReboot();
	}

	@Invocable
	public void systemShutdown() {
		mController.systemShutdown();
	}

	@Invocable
	public boolean getNotificationBuzzer(int buzzernum) {
		return mController.getNotificationBuzzer(buzzernum);
	}

	@Invocable
	public boolean getNotificationVibrator(int vibratornum) {
		return mController.getNotificationVibrator(vibratornum);
	}

	@Invocable
	public void setNotificationBuzzer(int buzzernum, boolean onoff) {
		mController.setNotificationBuzzer(buzzernum, onoff);
	}

	@Invocable
	public void setNotificationVibrator(int vibratornum, boolean onoff) {
		mController.setNotificationVibrator(vibratornum, onoff);
	}

	@Invocable
	public int getCenterMode() {
		return mController.getCenterMode();
	}

	@Invocable
	public int setCenterMode(boolean onoff) {
		return mController.setCenterMode(onoff);
	}

	@Invocable
	public int setAreaSize(int size) {
		return mController.setAreaSize(size);
	}

	@Invocable
	public int getAreaSize() {
		return mController.getAreaSize();
	}

	/**
	 * Runs for each barcode the controller reports through its listener. It builds the same JSON
	 * fields as startScanBarcode and posts it as a ReadBarcode event; the event is dropped without
	 * a client, and a RemoteException is swallowed.
	 */
	public void getDatafromHardwareControler(Pair<Integer, byte[]> data) {
		int type = data.first.intValue();
		byte[] bdata = data.second;

		JSONObject obj = new JSONObject();
		try {
			obj.put("type", String.valueOf(type));
			obj.put("data", new String(bdata));
			obj.put("rawdata", Base64.encodeToString(bdata, Base64.DEFAULT));
		} catch (JSONException e) {
		}

		EventInfo event = new EventInfo("ReadBarcode", obj.toString());
		try {
			if (mClientCallback != null) {
				mClientCallback.postEvent(event);
			}
		} catch (RemoteException e) {
		}

	}

	/**
	 * Routes every controller onData call into getDatafromHardwareControler, so pushed barcodes
	 * become client events.
	 */
	public void setHardListener() {
		HardwareController.HardwareControllerListener eventlistener = new HardwareController.HardwareControllerListener() {

			@Override
			public void onData(Pair<Integer, byte[]> data) {
				getDatafromHardwareControler(data);
			}

		};

		mController.setHardwareControllerListener(eventlistener);

	}
}
