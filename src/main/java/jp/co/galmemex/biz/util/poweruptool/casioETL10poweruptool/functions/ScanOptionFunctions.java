/*
 * Invocable read-area and centre-mode options that only answer fixed values: each setter returns
 * false and the getters return -1 and false, the stored context is never used, and dispose does
 * nothing.
 */
package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.functions;

import android.content.Context;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable;

public class ScanOptionFunctions implements Disposable {

    private final Context mContext;

    public ScanOptionFunctions(final Context c) {
        mContext = c;
    }

    @Override
    public void dispose() {
        //TODO  Allow for disposal of resources as appropriate
    }

    @Invocable
    public boolean setAreaSize(final int p_size) {
        // Returns false whatever p_size is, so callers see every request refused.
        return false;
    }

    @Invocable
    public int getAreaSize() {
        return -1;
    }

    @Invocable
    public boolean setCenterMode(final boolean p_mode) {
        return false;
    }

    @Invocable
    public boolean getCenterMode() {
        return false;
    }

}
