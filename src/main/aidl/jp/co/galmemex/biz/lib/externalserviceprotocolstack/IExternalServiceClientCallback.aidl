package jp.co.galmemex.biz.lib.externalserviceprotocolstack;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;

/**
 * The callback that a client hands to the service in the handshake.
 */
interface IExternalServiceClientCallback {

    void postEvent(in EventInfo event);
}
