/*
 * Invocable hardware-key assignment that always reports it is unavailable: setting a key returns
 * false and reading one returns -1 for any key code. A key-code-to-key-id map is prepared in the
 * constructor, but initHardKeyList adds no entries.
 */
package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.functions;

import android.content.Context;

import java.util.HashMap;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable;

public class UserDefineKeyFunctions implements Disposable {

    private final Context mContext;


    private final HashMap<Integer, Integer> mHardKeyList = new HashMap<>();

    public UserDefineKeyFunctions(final Context c) {
        mContext = c;
        initHardKeyList();
    }

    @Override
    public void dispose() {
        //TODO  Allow for disposal of resources as appropriate
    }

    /*
     * setUserDefineKey(key,funcid) ハードキーへサポートしている機能を割り付け
     * 未サポート
     */
    @Invocable
    public boolean setUserDefineKey(final int p_keycode, final int p_funcid) {
        return false;
    }


    /**
     * get Use Define Key information
     * @param p_keycode key code
     */
    @Invocable
    public int getUserDefineKey(final int p_keycode) {
        return -1;
    }

    private void initHardKeyList() {
    }


    /**
     * Returns -1 for a code with no entry, which with the map left empty is every code; a found id
     * is unboxed from Integer.
     */
    private int convertKeyCodeToKeyId(final int p_keycode) {
        final Integer keyid = mHardKeyList.get(p_keycode);
        if (keyid == null) {
            return -1;
        }
        return keyid;
    }

}
