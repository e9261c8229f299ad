/*
 * Exposes barcode reading to an external-service stub. The constructor builds one ScanController
 * and a HardwareController that wraps it. It routes each result from the controller's data
 * listener to the stub as a ReadBarcode event, and forwards device.common.USERMSG broadcasts to
 * the hardware controller. A blocking read starts the scan, waits on the ScanController, then
 * collects the result, and the continuous flag refuses blocking reads while continuous scanning
 * runs. Call dispose only once, since a second unregisterReceiver on the same receiver throws
 * IllegalArgumentException.
 */
package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.functions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.HardwareController;
import jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.scan.ScanController;
import jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.scan.ScanResult;

import org.json.JSONArray;

/**
 * Barcode Read functions
 */
public class ScanFunctions implements Disposable {

  private final Context               mContext;
  private final ExternalServiceStub   mStub;
  private final ScanController        mBarcodeManager;
  private final HardwareController    mController;
  private final BroadcastReceiver     m_recv;
  private boolean                     m_enddata;

  // true while continuous scanning is running
  private final AtomicBoolean         m_scanExe       = new AtomicBoolean(false);


  public ScanFunctions(final Context context, final ExternalServiceStub stub) {
    mContext = context;
    mStub = stub;
    mBarcodeManager = new ScanController(mContext);
    mController = new HardwareController(mContext, mBarcodeManager);

    /*
     * set listener for notification of barcode event.
     */
    mBarcodeManager.setOnDataListener(new ScanController.OnDataListener() {
      @Override
      public void onData(final ScanResult result) {
        // Each result is serialised with ScanResult.toJSON and posted as a string payload under
        // the event name ReadBarcode.
        mStub.postEvent(new EventInfo("ReadBarcode", result.toJSON().toString()));
      }
    });

    m_recv = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
              // Set on every user message; startScanBarcode clears it before waiting and checks it
              // afterwards.
              m_enddata = true;
              /*
               * connect to physical HW event queue
               */
              mController.onHardwareEvent(intent);
          }
      };

      final IntentFilter f = new IntentFilter();
      f.addAction("device.common.USERMSG");
      context.registerReceiver(m_recv, f);
  }


  @Override
  public void dispose() {
    mContext.unregisterReceiver(m_recv);
    mController.dispose();
  }


  /*
   * startScanBarcode function
   */
  @Invocable
  public JSONArray startScanBarcode(final int p_timeout) {
    // Cleared before the busy check, so a user message from an earlier read does not affect this
    // one.
    m_enddata = false;
    // continuous scanning is in progress
    if(m_scanExe.get()){
        // Returns null rather than an empty array, so callers can tell a refused read from one
        // that found nothing.
        return null;
    }

    /*
     * start to scanning barcode hardware.
     */
    mController.startScanBarcode(p_timeout);

    /*
     * waiting for continue(count up and repeat or finish) scanning barcode.
     */
    if (!mBarcodeManager.waitForScanBarcode()) {
        // When the wait ended without a result but a user message arrived meanwhile, reminddata
        // sleeps one 100 ms interval before the result is collected.
        if(m_enddata) {
            mBarcodeManager.reminddata();
        }
    }

    final ScanResult barcode = mController.getScanBarcode();

    final JSONArray array = new JSONArray();
    // A missing or unmapped result yields an empty array; otherwise the array holds exactly one
    // JSON object.
    if (barcode != null) {
      array.put(barcode.toJSON());
    }
    return array;
  }


  /**
   * start to scan barcode.
   * @param p_sameInterval scan interval in units of 100 ms; above 0, a repeated barcode is read again
   */
  @Invocable
  public void startScanBarcodeContinuous(final int p_sameInterval) {
    mController.startScanBarcodeContinuous(p_sameInterval);
    // The flag is set only after the controller call returns, and from then until stopScanBarcode
    // clears it, startScanBarcode is refused.
    m_scanExe.set(true);
  }

  /**
   * stop to scan barcode(read onData()).
   */
  @Invocable
  public void stopScanBarcode() {
    mController.stopScanBarcode();
    m_scanExe.set(false);
  }

}
