package jp.co.galmemex.biz.lib.externalserviceprotocolstack;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback;

/**
 * The binder interface that an external service returns from onBind.
 */
interface IExternalService {

    /** Hands over the client callback; functions can be invoked after this. */
    void handshake(int offeredVersion, IExternalServiceClientCallback callback);

    /** Invokes a function by name with a JSON array of arguments; returns its result as text. */
    String invoke(String functionName, String args);
}
