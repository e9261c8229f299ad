package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

/**
 * An object that holds resources to release.
 */
public interface Disposable {

    void dispose();
}
