/*
 * Routes a handheld scanner app's hardware calls. Scan and preset-mode calls go to a
 * BizBarcodeManager held in m_bm, while LED, buzzer, vibration, Wi-Fi, battery and ID calls go to
 * Android system services looked up from the Context. The constructor creates the manager and then
 * registers an adapter on it, so each data pair the manager reports passes through onHardwareData
 * to the application's HardwareControllerListener. Continuous scanning runs on its own thread and
 * polls the static volatile flag scanend, which stopScanBarcode and dispose() set to end it.
 * setLED holds a partial wake lock and a repost thread, and releaseLED tears both down before each
 * new LED setting. A static table, filled once on first lookup, maps key codes to scan codes.
 */
package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.galmemex.biz.util.poweruptool.util.Disposable;

/**
 * Wraps a BizBarcodeManager together with Android system services (notification LED, tone
 * generator, vibrator, Wi-Fi, battery) behind one facade. dispose() ends a continuous scan and
 * releases the barcode manager, the LED thread and its wake lock, and the tone generator.
 */
public class HardwareController implements Disposable {
    /**
     * Manager that all scan and preset-mode calls delegate to. The constructor and stopScanBarcode
     * replace it with a new instance, and finalizeBarcodeManager sets it to null, after which the
     * delegating methods throw NullPointerException.
     */
    private BizBarcodeManager m_bm;
    /**
     * Kept for later system service lookups. The constructor rejects null and the field is never
     * reassigned, so every method may use it without a check.
     */
    private Context m_ctx;
    /**
     * Fixed notification ID. Because each repost uses the same ID, the system replaces the LED
     * notification instead of adding another one.
     */
    private final int NOTIFY_ID = 0;
    /**
     * Created and acquired in setLED and released by releaseLED. It is null until the first setLED
     * call.
     */
    private PowerManager.WakeLock _wakeLock;
    private final String WAKE_LOCK = "jp::co::opst::bizht::lib::MyWakeLock";
    private Notification _notification;
    /**
     * Repost thread from the latest setLED call. releaseLED interrupts it before setLED overwrites
     * this reference with the next thread.
     */
    private Thread _thread;
    private final boolean DEBUG_MODE = true;
    private ArrayList<Pair<Integer, byte[]>> m_data;

    private NotificationManager _notificationMng;

    /**
     * コンストラクタ。
     <p>
     アプリケーションContextを引数にして、当クラスが要求する設定をしてインスタンス化します。
     </p>
     <p>
     当クラス及び当クラスを基底とするクラスは、本メソッドによるインスタンス化時（もしくは当クラスを基底とするクラスのインスタンス化時）
     にはIllegalArgumentExceptionをエラーとして返します。
     </p>
     * @param ctx アプリケーションContext。
     * @throws IllegalArgumentException 引数ctxがnullの参照を持つ時。
     */
    public HardwareController(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("コンテキストが指定されていません");
        }

        // コンテキスト設定
        m_ctx = ctx;

        // Cached manager that the LED repost thread reads. setLED fetches it again before starting
        // each new thread.
        _notificationMng = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // バーコードマネージャ
        initBarcodeManager();
        // Must follow initBarcodeManager, because setBizListener registers on m_bm and would throw
        // if the manager did not exist yet.
        setBizListener();
    }

	/**
	 * ハードウェアコントローライベントリスナ
	 */
	public interface HardwareControllerListener {
        /**
         * データ発生通知
         *
         * @param data データ情報
         * <p>
         * 戻り値なし
         * </p>
         */
        void onData(Pair<Integer, byte[]> data);
	}

	/**
	 * リスナインスタンス
	 */
	private HardwareControllerListener m_listener = null;

	/**
	 * リスナ設定
	 */
	public void setHardwareControllerListener(HardwareControllerListener listener) {
		// Passing null removes the listener, and onHardwareData then drops incoming data.
		m_listener = listener;
	}

    /**
     * リソース開放処理
     *
     * 引数なし、戻り値なし
     */
    @Override
    public void dispose() {
        // Set first so a running continuous-scan loop leaves at its next check. Because the flag
        // is static, this also stops loops started by any other instance.
        scanend = true;
        // Finalizes and nulls m_bm. The continuous loop holds its own reference, so any pass
        // already under way runs to its end on that reference.
        finalizeBarcodeManager();
        // Both steps check for null or for a held lock, so this does nothing when setLED never
        // ran.
        releaseLED();
        // Null when playBuzzer was never called. Clearing the field after release lets a later
        // playBuzzer create a new ToneGenerator.
        if (m_buzzer != null) {
            m_buzzer.release();
            m_buzzer = null;
        }
    }

    /**
     * ハードウェアイベント処理
     */
    public void onHardwareEvent(Intent data) {
        // getAction() is called without a null check, so the intent must carry an action. Intents
        // with any other action are ignored.
        if (data.getAction().equals("device.common.USERMSG")) {
            // After dispose() m_bm is null and the message is dropped.
            if (m_bm != null) {
                m_bm.onScanMessage(data);
            }
        }
    }

    private Thread _scancontinue;
    // 連続スキャンを停止する
    private static volatile boolean scanend;

    /** LED点灯メソッド
     * @param ledColor         LED色
     *                         LED色は以下の値を取ります。
     *                         <pre>
     *                         <b>名称</b>           <b>意味</b>
     *                         COLOR_OFF        0:OFF
     *                         COLOR_BLUE       1:Blue
     *                         COLOR_GREEN      2:Green
     *                         COLOR_RED        3:Red
     *                         </pre>
     * @param ledOnTime        点灯時間(ミリ秒)
     * @param ledOffTime       消灯時間(ミリ秒)
     * @param repeatFlg        繰り返し (未使用)
     */
    public void setLED(int ledColor, int ledOnTime, int ledOffTime, boolean repeatFlg) {
        // 前回の再通知スレッドとウェイクロックを解放する
        releaseLED();

        // Fetched again so that the field the repost thread reads holds a manager obtained for
        // this call.
        _notificationMng = (NotificationManager) m_ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        _notification = null;

        // 消灯無視を回避する
        PowerManager powerManager = (PowerManager) m_ctx.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running, so the repost thread below keeps working with
        // the screen off. Each call releases the previous lock, then creates and acquires a new one.
        _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK);
        // Acquired without a timeout, so it stays held until releaseLED runs from the next setLED
        // call or from dispose().
        _wakeLock.acquire();

        // LEDのサービスを取得
        Notification.Builder noti = new Notification.Builder(m_ctx.getApplicationContext());
        // Android needs a small icon before it will post a notification, so this line is required
        // for the LED notification to appear.
        noti.setSmallIcon(R.mipmap.ic_launcher);

        // バイブレーションを一旦停止
        long[] vivrate = {0L};
        // The pattern holds one zero delay and no vibrate segment, so reposting every two seconds
        // does not make the device vibrate.
        noti.setVibrate(vivrate);

        // Color 0 passes ARGB 0 with the given timings. A value outside 0 to 3, for example 5,
        // matches no branch, so the notification is built and reposted without any setLights call.
        if(ledColor == 0){
            noti.setLights(0, ledOnTime, ledOffTime);
        }
        else if(ledColor == 1){
            noti.setLights(Color.BLUE, ledOnTime, ledOffTime);
        }
        else if(ledColor == 2){
            noti.setLights(Color.GREEN, ledOnTime, ledOffTime);
        }
        else if(ledColor == 3){
            noti.setLights(Color.RED, ledOnTime, ledOffTime);
        }
        // Builderを使ってオブジェクトを作成
        _notification = noti.build();

        // ループフラグがOFFの場合はスレッドを止める
        _thread = new Thread(new Runnable() {
            // Reposts the same notification under the fixed NOTIFY_ID every 2000 ms. The repost
            // replaces the earlier notification instead of stacking a new one, and it runs until
            // _loopTh becomes false or the next setLED call or dispose() interrupts it.
            @Override
            public void run() {

                try {
                    // _notification is an instance field shared with later setLED calls, which set
                    // it to null before rebuilding. A thread that starts while it is null clears
                    // _loopTh and exits.
                    if (_notification == null) {
                        _loopTh = false;
                        return;
                    }

                    // The flag is shared by every repost thread of this instance. releaseLED does
                    // not clear it, so the loop normally ends through interruption.
                    while (_loopTh) {
                        _notificationMng.notify(NOTIFY_ID, _notification);

                        // 2秒毎にループする
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    // 割り込み時はそのまま終了する
                }
            }
        });
        // Set before start(), so the new thread sees true on its first check; Thread.start
        // guarantees that visibility.
        _loopTh = true;
        _thread.start();
    }

    // LEDの再通知スレッドを止め、ウェイクロックを解放する
    private void releaseLED() {
        // Interrupting makes the pending Thread.sleep throw, which ends run(). If the thread is
        // inside notify at that moment, the interrupt flag stays set and the next sleep throws at
        // once. This call does not wait for the thread to finish.
        if (_thread != null) _thread.interrupt();
        // isHeld is checked because releasing a reference-counted wake lock that is not held
        // throws a RuntimeException. The released object stays in the field, and a second call
        // finds it not held.
        if (_wakeLock != null && _wakeLock.isHeld()) _wakeLock.release();
    }

    /**
     * ブザー音出力
     * @param toneType ビープ音のトーン種別を指定
     * @param duration  ビープ音の鳴動時間を指定
     */
    public void playBuzzer (int toneType, int duration) {
        // 直前の出力停止
        stopBuzzer();
        
        // ToneGeneratorの初期化
        if (m_buzzer == null) {
            // 音声ストリームに定義して以下のモード番号を割当て
            // AudioManager.STREAM_ALARM    → 4
            m_buzzer = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        }
        // トーン種別が負なら終了
        if (toneType < 0) return;
        // 時間制限がなければ制限なしに変更しておく。
        if (duration < 0) duration = -1;

        // ブザー音出力
        m_buzzer.startTone(toneType, duration);
    }
    /**
     * ブザー音停止
     */
    public void stopBuzzer() {
        // Returns quietly before the first playBuzzer call. playBuzzer calls this first, so a new
        // tone cuts off the one still sounding, and a negative toneType there only stops the
        // current tone, after creating the generator if needed.
        if (m_buzzer == null) return;
        m_buzzer.stopTone();
    }
    /**
     * ブザー音量調整
     * @param level 0 から 100 の値を設定。(0:無音 100:最大出力) 
     */    
    public void setBuzzerVolume(int level) {
        // Clamps to the 0 to 100 range before scaling, so 150 becomes 100 and -20 becomes 0.
        if (level > 100) level = 100;
        if (level < 0) level = 0;
        AudioManager manager = (AudioManager)(m_ctx.getSystemService(Context.AUDIO_SERVICE));
        int streamMax 
            = manager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Integer scaling truncates toward zero. With a stream maximum of 7, level 50 gives 50 * 7
        // / 100 = 3, and any level below 15 gives 0.
        int vol = level * streamMax / 100;
        // Changes the whole alarm stream, which is the stream the ToneGenerator in playBuzzer
        // plays on. FLAG_PLAY_SOUND asks the system to play a sound at the new level.
        manager.setStreamVolume(AudioManager.STREAM_ALARM, vol, AudioManager.FLAG_PLAY_SOUND);
    }
    /**
     * ブザー音量取得
     * 
     * @return    0 から 100 の値が返る。(0:無音 100:最大出力) 
     */    
    public int getBuzzerVolume() {
        AudioManager manager = (AudioManager)
                 (m_ctx.getSystemService(Context.AUDIO_SERVICE));
        int streamMax = manager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int vol = manager.getStreamVolume(AudioManager.STREAM_ALARM);
        // Float division avoids truncating the ratio to 0. The round trip is lossy: volume 3 of 7
        // gives 0.428..., and the cast below returns 42, not the 50 passed to setBuzzerVolume.
        float rate = (float)vol / (float)streamMax;
        return (int) (100 * rate);     
    }
    /**
     * バイブレーション動作開始
     * @param time  バイブレーションの時間を指定 (ミリ秒)
     */    
    public void startVibration(int time) {
        // Zero and negative times both become 0 before the call.
        if (time <= 0) time = 0;

        Vibrator vibrator = (Vibrator)m_ctx.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(time);
    }
    /**
     * バイブレーション動作停止
     */    
    public void stopVibration() {
        Vibrator vibrator = (Vibrator)m_ctx.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }
    /**
     * 無線LAN設定
     * @param enabled   無線LAN状態(true : ON , false : OFF)
     */    
    public void setEnabledWLAN(boolean enabled) {
        if (enabled) {
            WifiManager manager = (WifiManager)
               m_ctx.getSystemService(Context.WIFI_SERVICE);
            manager.setWifiEnabled(true);        
        } else {
            WifiManager manager = (WifiManager)
                m_ctx.getSystemService(Context.WIFI_SERVICE);
            manager.setWifiEnabled(false);
        }
    }
    /**
     * 無線LAN状態取得
     * @return   true : ON   false : OFF
     */     
    public boolean getWLANStatus() {
        WifiManager manager = (WifiManager)
           m_ctx.getSystemService(Context.WIFI_SERVICE);    
        // Only WIFI_STATE_ENABLED counts as on. The enabling, disabling and unknown states all
        // return false.
        if (manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            return true;
        }
        return false;
    }
    /**
     * 無線LANレベル取得
     * @return   無線LAN接続のRSSI情報(0～4)
     */    
     public int getWLANLevel() {
        WifiManager manager = (WifiManager)
           m_ctx.getSystemService(Context.WIFI_SERVICE);       
        // RSSI of the current connection, in dBm.
        int rssi = manager.getConnectionInfo().getRssi();
        // With 5 levels, calculateSignalLevel maps the RSSI into 0 to 4, matching the documented
        // range.
        return WifiManager.calculateSignalLevel(rssi, 5);
    }
    /**
     * バッテリレベル取得
     * @return   (0～100%、(-1:レベル取得不可時)
     */   
    public int getBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent, so no unregister is needed.
        Intent batteryStatus = m_ctx.registerReceiver(null, ifilter);
        // The extra is returned as read, and -1 comes back when the intent lacks it.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        return level;    
    }
    /**
     * システムリブート
     * 注意：本メソッドは無効です。
     */       
    public void systemReboot() {
    }
    
    /**
     * システムシャットダウン
     * 注意：本メソッドは無効です。
     */           
    public void systemShutdown() {
    }
       
    /**
     *   スキャナ入力モード設定
     *   注意：本メソッドは無効です。例外を発生させます。
     *
     *   @param mode
     *              <pre>
     *              <b>名称</b>              <b>意味</b>
     *              INPUTMODE_APPOINT    0:指定アプリ
     *              INPUTMODE_BROADCAST  1:ブロードキャスト
     *              INPUTMODE_KEYEVENT   2:キーイベント
     *              INPUTMODE_EMULATE    3:エミュレーション
     *              </pre>
     *
     */
    public void setInputMode(int mode){
        throw new UnsupportedOperationException("setInputModeメソッドは実装されていません。");
    }

    /**
     *  スキャナ入力モード取得
     *  注意：本メソッドは無効です。例外を発生させます。
     *
     *  @return 入力モード
     */
    public int getInputMode(){
        throw new UnsupportedOperationException("getInputModeメソッドは実装されていません。");
    }
    
    /***
     * 本体IDの取得。
     * 
     * @return 本体ID
     */
    public String getID() {
        return Build.SERIAL;
    }
    /***
     * ユーザーキーの設定
     * 注意：本メソッドは無効です。
     * @param keyTopId  キー割当てパネル上のキー識別コード(キー上面に記載されている文字 例:“0”、”.” 等)
     * @param code      設定するキーコード
     * @return  常に FALSE
     */
    public boolean setUserDefineKey(int keyTopId, int code) {
       return false;
    }
    /***
     * ユーザーキーの取得
     * 注意：本メソッドは無効です。
     * @param keyTopId  キー割当てパネル上のキー識別コード(キー上面に記載されている文字 例:“0”、”.” 等)
     * @return  常に-1
     */
    public int getUserDefineKey(int keyTopId) {
        return -1;
    }
    
    /**
     * プリセットスキャンモードでの通知音の有効化
     *
     * @param  mode  0文字集合 1通知音 2バイブ
     * @param  flag  false無効 true有効
     */
    public void setNotificationBuzzer(int mode, boolean flag) {
        // Delegates straight to m_bm, as the other notification, center-mode and area-size methods
        // below do. None of them checks for null, so they need a controller whose manager
        // dispose() has not released.
        m_bm.setNotificationBuzzer(mode,flag);
    }
    /**
     * プリセットスキャンモードでの通知音の有効化取得
     *
     * @param  mode 0文字集合 1通知音 2バイブ
     * @return true有効 false無効
     */
    public boolean getNotificationBuzzer(int mode){
        return m_bm.getNotificationBuzzer(mode);
    }
    /**
     * プリセットスキャンモードでの通知バイブの有効化
     *
     * @param  mode  0文字集合 1通知音 2バイブ
     * @param  flag  false無効 true有効
     */
    public void setNotificationVibrator(int mode, boolean flag) {
        m_bm.setNotificationVibrator(mode,flag);

    }
    /**
     * プリセットスキャンモードでの通知バイブの有効化取得
     *
     * @param  mode 0文字集合 1通知音 2バイブ
     * @return true有効 false無効
     */
    public boolean getNotificationVibrator(int mode){
        return m_bm.getNotificationVibrator(mode);

    }
    /**
     * センターモードの設定
     * <p>
     * スキャン時の範囲をセンター位置かエリア指定に設定します。
     * </p>
     *
     * @param  enabled  true センター位置 false エリア指定
     * @return
     * <pre>
     * BIZ_BCMGR_SUCCESS                      (0)  成功
     * BIZ_BCMGR_ERROR_GENERIC               (-1) サーバ検出不可
     * BIZ_BCMGR_ERROR_RPC_INTERNAL          (-2) アプリ内部-サーバ間の通信エラー
     * BIZ_BCMGR_ERROR_ACCESS_DENIED         (-3) サーバのPreset modeに未対応
     * </pre>
     */
    public int setCenterMode(boolean enabled) {
        return m_bm.setCenterMode(enabled);
    }
    /**
     * センターモードの取得
     *
     * <p>
     * 現在のセンターモードを取得します。
     * </p>
     * @return 現在のセンターモード
     */
    public int getCenterMode() {
        return m_bm.getCenterMode();
    }
    /**
     * スキャンエリアサイズの指定
     * <p>
     * スキャンエリアの大きさを設定します。
     * </p>
     *
     * @param   area  エリア
     * <pre>
     *         1：60X60(default)
     *         2：70X70
     *         3：80X80
     *         4：90X90
     *
     * @return  正常終了 または設定したエリアのサイズ：成功  
     *          BIZ_BCMGR_ERROR_GENERIC (-1) サーバエラー
     * </pre>
     */
    public int setAreaSize(int area) {
        // The area code is passed on unchanged, with no range check here.
        return m_bm.setAreaSize(area);
    }
    /**
     * 現在のスキャンエリアサイズを取得
     *
     * <p>
     * スキャンエリアに設定中の値を取得します。
     * </p>
     *
     * @return  スキャンエリアに設定中の値
     */
    public int getAreaSize() {
        return m_bm.getAreaSize();
    }
    
    private static HashMap<Integer, Integer> m_hardKeyList = new HashMap<Integer, Integer>();
    /**
     * Scan type used by the continuous loop on each pass: startScanBarcode sets 0 and
     * startScanBarcodeContinuous sets 1.
     */
    private int m_scantype;
    /**
     * Interval in 100 ms units. The loop reads it on every pass, so a later call that sets it
     * changes the pace of a loop that is already running.
     */
    private int m_sameInterval;
    /**
     * Created lazily by playBuzzer, then released and nulled by dispose().
     */
    private ToneGenerator m_buzzer;
    /**
     * Loop flag for the LED repost thread. setLED sets it to true just before the thread starts.
     */
    private boolean _loopTh = false;

    /**
     * バーコードスキャン開始
     *  @param timeout  タイムアウト(0未満は0とする)
     */
    public void startScanBarcode(int timeout) {
        // After dispose() m_bm is null and the call does nothing.
        if (m_bm == null) return;
        // Negative timeouts are clamped, so -5 becomes 0.
        if (timeout < 0) timeout = 0;
        // タイムアウト記憶          
        m_bm.setTimeout(timeout);
        // 情報取得要求
        m_scantype = 0;
        // These values match the literal arguments passed below. A continuous loop that is still
        // running reads these fields, so calling this during a continuous scan switches its later
        // passes to type 0 with a 100 ms sleep.
        m_sameInterval = 1;
        // スキャンを開始する
        m_bm.startScanBarcode(0,1);
    }    
    /**
     * バーコードデータ受信待ち
     *
     * @return データ待ち状態の場合、TRUE。キャンセルされた場合、FALSE
     */
    public boolean waitForScanBarcode() {
        // The result comes straight from m_bm, with no null check, so this must run before
        // dispose().
        return m_bm.waitForScanBarcode();
    }
    public void reminddata() {
        m_bm.reminddata();
    }
    /**
     * バーコードデータ取得
     * 待ちデータがない場合、nullを返却する。
     */
    public ArrayList<Pair<Integer, byte[]>> getScanBarcode() {
        ArrayList<Pair<Integer, byte[]>> result = m_bm.getScanBarcode();
        if (result == null) return null;
        // An empty list and null both come back as null, so callers only need to test one case.
        if (result.size() == 0) return null;
        return result;
    }
    
    /** 
     * KeyCodeからハードウェアーキーコードへの変換
     * @param code    ANDROIDキーコード
     * @return ハードウェアーキーコード (HW_KEYCODE_XXXX)、変換できない場合は-1
     */
    private static int convertKeyCodeToHardwareKey(int code) {
        
        initHardKeyList();
        
        Integer result = m_hardKeyList.get(code);
        if (result == null) {
            return -1;
        }

        return result.intValue();                
    }
    
    private static void initHardKeyList() {
        if (m_hardKeyList == null) return;
        if (m_hardKeyList.size() != 0) return;
        if (m_hardKeyList.isEmpty() == false) return;
    }
    /**
     * 入力キーから対応スキャンコードの取得
     * 
     * 引数
     * @param code    ANDROIDキーコード
     * 戻り値
     * @return キーに対応するスキャンコード、対応がない場合は-1
     * 
     */
    private static Integer convertKeyCodeToScanCode(int code) {
        // Fills the table on first use. Each listed code maps to itself, so 42 returns 42, while
        // 63 and 100, which are not listed, return -1.
        initScanKeyList();
        Integer ret = m_scanKeyList.get(code);
        // -1 is autoboxed into the Integer result, so callers never receive null.
        if (ret == null) return -1;
        return ret;
    }
    
    // 逆変換
    private static int convertScanCodeToKeyCode(Integer scanCode) {        
        // Linear scan of every entry. It does not call initScanKeyList, so it finds nothing and
        // returns -1 until convertKeyCodeToScanCode has filled the table.
        Iterator<Map.Entry<Integer, Integer>> i = m_scanKeyList.entrySet().iterator();
        Map.Entry<Integer, Integer> o;
        while (i.hasNext()) {
            o = i.next();
            // equals is called on the argument, so a null scanCode throws NullPointerException.
            // With the identity table, a match returns the code itself, so 205 gives 205.
            if(scanCode.equals(o.getValue())) {
                return o.getKey().intValue();
            }            
        }
        return -1;
    }
    
    private static HashMap<Integer, Integer> m_scanKeyList = new HashMap<Integer, Integer>();
    /**
     * 入力キーから対応スキャンコードの取得リスト
     */
    private static void initScanKeyList() {
        // Entries are added only while the map is empty, so the table is filled once per process.
        // The static map is shared by every instance.
        if (m_scanKeyList == null) return;
        if (m_scanKeyList.size() != 0) return;
        if (m_scanKeyList.isEmpty() == false) return;
        // Each key maps to the same value. The gaps 63, 96 to 101, 106 to 110, 112, 115 to 118,
        // 123, 143 to 163, 188 to 203 and 210 have no entry, so convertKeyCodeToScanCode returns
        // -1 for them.
        m_scanKeyList.put(0, 0);
        m_scanKeyList.put(1, 1);
        m_scanKeyList.put(2, 2);
        m_scanKeyList.put(3, 3);
        m_scanKeyList.put(4, 4);
        m_scanKeyList.put(5, 5);
        m_scanKeyList.put(6, 6);
        m_scanKeyList.put(7, 7);
        m_scanKeyList.put(8, 8);
        m_scanKeyList.put(9, 9);
        m_scanKeyList.put(10, 10);
        m_scanKeyList.put(11, 11);
        m_scanKeyList.put(12, 12);
        m_scanKeyList.put(13, 13);
        m_scanKeyList.put(14, 14);
        m_scanKeyList.put(15, 15);
        m_scanKeyList.put(16, 16);
        m_scanKeyList.put(17, 17);
        m_scanKeyList.put(18, 18);
        m_scanKeyList.put(19, 19);
        m_scanKeyList.put(20, 20);
        m_scanKeyList.put(21, 21);
        m_scanKeyList.put(22, 22);
        m_scanKeyList.put(23, 23);
        m_scanKeyList.put(24, 24);
        m_scanKeyList.put(25, 25);
        m_scanKeyList.put(26, 26);
        m_scanKeyList.put(27, 27);
        m_scanKeyList.put(28, 28);
        m_scanKeyList.put(29, 29);
        m_scanKeyList.put(30, 30);
        m_scanKeyList.put(31, 31);
        m_scanKeyList.put(32, 32);
        m_scanKeyList.put(33, 33);
        m_scanKeyList.put(34, 34);
        m_scanKeyList.put(35, 35);
        m_scanKeyList.put(36, 36);
        m_scanKeyList.put(37, 37);
        m_scanKeyList.put(38, 38);
        m_scanKeyList.put(39, 39);
        m_scanKeyList.put(40, 40);
        m_scanKeyList.put(41, 41);
        m_scanKeyList.put(42, 42);
        m_scanKeyList.put(43, 43);
        m_scanKeyList.put(44, 44);
        m_scanKeyList.put(45, 45);
        m_scanKeyList.put(46, 46);
        m_scanKeyList.put(47, 47);
        m_scanKeyList.put(48, 48);
        m_scanKeyList.put(49, 49);
        m_scanKeyList.put(50, 50);
        m_scanKeyList.put(51, 51);
        m_scanKeyList.put(52, 52);
        m_scanKeyList.put(53, 53);
        m_scanKeyList.put(54, 54);
        m_scanKeyList.put(55, 55);
        m_scanKeyList.put(56, 56);
        m_scanKeyList.put(57, 57);
        m_scanKeyList.put(58, 58);
        m_scanKeyList.put(59, 59);
        m_scanKeyList.put(60, 60);
        m_scanKeyList.put(61, 61);
        m_scanKeyList.put(62, 62);
        m_scanKeyList.put(64, 64);
        m_scanKeyList.put(65, 65);
        m_scanKeyList.put(66, 66);
        m_scanKeyList.put(67, 67);
        m_scanKeyList.put(68, 68);
        m_scanKeyList.put(69, 69);
        m_scanKeyList.put(70, 70);
        m_scanKeyList.put(71, 71);
        m_scanKeyList.put(72, 72);
        m_scanKeyList.put(73, 73);
        m_scanKeyList.put(74, 74);
        m_scanKeyList.put(75, 75);
        m_scanKeyList.put(76, 76);
        m_scanKeyList.put(77, 77);
        m_scanKeyList.put(78, 78);
        m_scanKeyList.put(79, 79);
        m_scanKeyList.put(80, 80);
        m_scanKeyList.put(81, 81);
        m_scanKeyList.put(82, 82);
        m_scanKeyList.put(83, 83);
        m_scanKeyList.put(84, 84);
        m_scanKeyList.put(85, 85);
        m_scanKeyList.put(86, 86);
        m_scanKeyList.put(87, 87);
        m_scanKeyList.put(88, 88);
        m_scanKeyList.put(89, 89);
        m_scanKeyList.put(90, 90);
        m_scanKeyList.put(91, 91);
        m_scanKeyList.put(92, 92);
        m_scanKeyList.put(93, 93);
        m_scanKeyList.put(94, 94);
        m_scanKeyList.put(95, 95);
        m_scanKeyList.put(102, 102);
        m_scanKeyList.put(103, 103);
        m_scanKeyList.put(104, 104);
        m_scanKeyList.put(105, 105);
        m_scanKeyList.put(111, 111);
        m_scanKeyList.put(113, 113);
        m_scanKeyList.put(114, 114);
        m_scanKeyList.put(119, 119);
        m_scanKeyList.put(120, 120);
        m_scanKeyList.put(121, 121);
        m_scanKeyList.put(122, 122);
        m_scanKeyList.put(124, 124);
        m_scanKeyList.put(125, 125);
        m_scanKeyList.put(126, 126);
        m_scanKeyList.put(127, 127);
        m_scanKeyList.put(128, 128);
        m_scanKeyList.put(129, 129);
        m_scanKeyList.put(130, 130);
        m_scanKeyList.put(131, 131);
        m_scanKeyList.put(132, 132);
        m_scanKeyList.put(133, 133);
        m_scanKeyList.put(134, 134);
        m_scanKeyList.put(135, 135);
        m_scanKeyList.put(136, 136);
        m_scanKeyList.put(137, 137);
        m_scanKeyList.put(138, 138);
        m_scanKeyList.put(139, 139);
        m_scanKeyList.put(140, 140);
        m_scanKeyList.put(141, 141);
        m_scanKeyList.put(142, 142);
        m_scanKeyList.put(164, 164);
        m_scanKeyList.put(165, 165);
        m_scanKeyList.put(166, 166);
        m_scanKeyList.put(167, 167);
        m_scanKeyList.put(168, 168);
        m_scanKeyList.put(169, 169);
        m_scanKeyList.put(170, 170);
        m_scanKeyList.put(171, 171);
        m_scanKeyList.put(172, 172);
        m_scanKeyList.put(173, 173);
        m_scanKeyList.put(174, 174);
        m_scanKeyList.put(175, 175);
        m_scanKeyList.put(176, 176);
        m_scanKeyList.put(177, 177);
        m_scanKeyList.put(178, 178);
        m_scanKeyList.put(179, 179);
        m_scanKeyList.put(180, 180);
        m_scanKeyList.put(181, 181);
        m_scanKeyList.put(182, 182);
        m_scanKeyList.put(183, 183);
        m_scanKeyList.put(184, 184);
        m_scanKeyList.put(185, 185);
        m_scanKeyList.put(186, 186);
        m_scanKeyList.put(187, 187);
        m_scanKeyList.put(204, 204);
        m_scanKeyList.put(205, 205);
        m_scanKeyList.put(206, 206);
        m_scanKeyList.put(207, 207);
        m_scanKeyList.put(208, 208);
        m_scanKeyList.put(209, 209);
        m_scanKeyList.put(211, 211);
        m_scanKeyList.put(212, 212);
        m_scanKeyList.put(213, 213);
        m_scanKeyList.put(214, 214);
        m_scanKeyList.put(215, 215);
        m_scanKeyList.put(216, 216);
        m_scanKeyList.put(217, 217);
        m_scanKeyList.put(218, 218);
        m_scanKeyList.put(219, 219);
    }
    
   /* 
    *  連続スキャン開始
    *  @param sameInterval スキャン間隔(100ms単位、0～100に制限)
    */
    public void startScanBarcodeContinuous(int sameInterval) {
        
        // 情報取得要求
        m_scantype = 1;
        // スキャン間隔
        m_sameInterval = sameInterval;

        // スキャン間隔を最小0に制限し最大100に制限する
        if (m_sameInterval < 0) {
            m_sameInterval = 0;
        }

        // For example, -3 becomes 0, which gives no sleep between passes, and 250 becomes 100,
        // which gives a 10 s sleep.
        if (m_sameInterval > 100) {
            m_sameInterval = 100;
        }

        // Cleared before the thread starts. Because the flag is static, this also keeps alive any
        // earlier loop that has not yet seen a stop request.
        scanend = false;

        // 連続スキャンするとき、バックグラウンドで行なう
        // The loop keeps the manager it started with, as dispose() clears m_bm.
        final BizBarcodeManager bm = m_bm;
        // The thread is held only in this local variable, so nothing can join or interrupt it. It
        // ends when scanend is true at the loop check, or when a call on bm throws an unchecked
        // exception.
        Thread _scancontinue = new Thread(new Runnable() {
            @Override
            public void run() {

                // The flag is checked once per pass, so a stop takes effect only after the current
                // wait and sleep have finished.
                while (scanend==false){
                    try {
                        // m_scantype and m_sameInterval are read from the fields on every pass,
                        // not from values captured when the loop started.
                        bm.startScanBarcode(m_scantype, m_sameInterval);
                        bm.waitForScanBarcode();
                        // The returned list is discarded here.
                        bm.getScanBarcode();
                        // Sleeps m_sameInterval * 100 ms, so 5 gives 500 ms and the maximum of 100
                        // gives 10 000 ms.
                        Thread.sleep(m_sameInterval * 100);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed, and the loop goes on to the next pass.
                        e.printStackTrace();
                    }
                }
            }
        });

        _scancontinue.start();
            
    }    
   /* 
    *  スキャンの停止を行う
    *  連続スキャン中に、次のスキャンを実行する場合
    *  本メソッドを用いて現在のスキャンを停止する。
    */
    public void stopScanBarcode() {
        // Set before the manager is replaced, so the loop stops after its current pass. That pass
        // still runs on the manager it captured, which is finalized on the next line.
        scanend = true;
        // Calls m_bm directly rather than through the null-checked private helper, so calling this
        // after dispose() throws NullPointerException.
        m_bm.finalizeBarcodeManager();
        // A fresh manager replaces the finalized one. setBizListener must follow, because the new
        // instance has no listener yet.
        initBarcodeManager();
        setBizListener();
     }

    /**
     * バーコードマネージャのリスナ設定
     *
     * <p>
     * 各バーコード情報取得のため、バーコードマネージャの
     * イベントを登録
     * </p>
     */
    public void setBizListener() {
        // Each call creates a new adapter and registers it on the current m_bm. The adapter reads
        // m_listener through onHardwareData at delivery time, so setHardwareControllerListener can
        // change the target without re-registering.
        BizBarcodeManager.BizBarcodeManagerListener listener
                = new BizBarcodeManager.BizBarcodeManagerListener() {
            /**
             * データ受信通知
             *
             * @param data データ情報
             * <p>
             * 戻り値なし
             * </p>
             */
            @Override
            public void onData(Pair<Integer, byte[]> data) {
                onHardwareData(data);
            }
        };

        // 設定反映
        m_bm.setBizBarcodeManagerListener(listener);
    }

    /**
     * ハードウェアデータ通知処理
     *
     * @param data データ情報
     * <p>
     * 戻り値なし
     * </p>
     */
    public void onHardwareData(Pair<Integer, byte[]> data) {
        // With no listener set, the data is dropped.
        if (m_listener != null) {
            m_listener.onData(data);
        }
    }

    // ---------------------------------------------------------------------
        // バーコードマネージャ初期化
    private void initBarcodeManager() {
        // Creates a new manager from m_ctx and overwrites m_bm without finalizing the old one, so
        // callers must finalize first, as stopScanBarcode does.
        m_bm = new BizBarcodeManager(m_ctx);
        }

    // ---------------------------------------------------------------------
    // バーコードマネージャリソース開放
    private void finalizeBarcodeManager() {
        // This check lets dispose() run twice without an exception.
        if (m_bm == null) {
            return;
        }
        m_bm.finalizeBarcodeManager();
        // Cleared so that onHardwareEvent and startScanBarcode skip their work and a repeat call
        // returns early.
        m_bm = null;
    }

    /**
     * Debug and error logs share the tag BBHT_HWC.
     */
    private void logD(String log){
        Log.d("BBHT_HWC", log);
    }
    private void logE(String log){
        Log.e("BBHT_HWC", log);
    }
    private void logStack(Exception e){
        e.printStackTrace();
    }

}
