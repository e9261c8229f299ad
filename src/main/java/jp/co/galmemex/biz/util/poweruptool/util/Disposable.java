package jp.co.galmemex.biz.util.poweruptool.util;

/**
 * The app's name for the protocol library's {@link
 * jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable}.
 */
public interface Disposable
        extends jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable {
}
