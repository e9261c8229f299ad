/*
 * Serves a client's binder calls for an external service. The Builder collects a context, a
 * service name used as the log tag, and an optional handshake listener. The private constructor
 * copies these and creates one InvokeHelper from the context. handshake logs the offered version
 * and passes the stub, the version and the client callback to the listener. invoke parses the
 * argument text as a JSON array and lets the helper run the named function, so only functions
 * added through getInvokeHelper() can be reached.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import android.content.Context;
import android.util.Log;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalService;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback;

import org.json.JSONArray;

/**
 * The binder of an external service: takes the client's handshake and invokes functions
 * through its {@link InvokeHelper}.
 */
public class ExternalServiceStub extends IExternalService.Stub {

    /**
     * Listener of a succeeded handshake.
     */
    public interface OnHandshakeSucceededListener {
        void onHandshakeSucceeded(ExternalServiceStub impl, int offeredVersion,
                IExternalServiceClientCallback callback);
    }

    /**
     * Builder of the stub.
     */
    public static class Builder {

        /**
         * The context is the one value the builder takes up front; it is kept only to create the
         * InvokeHelper in the stub's constructor.
         */
        public Builder(final Context context) {
            mContext = context;
        }

        public Builder setServiceName(final String serviceName) {
            mServiceName = serviceName;
            return this;
        }

        public Builder setOnHandshakeSucceededListener(final OnHandshakeSucceededListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Each call creates a new stub with its own InvokeHelper, so functions added to one built
         * stub are not seen by another built from the same builder.
         */
        public ExternalServiceStub build() {
            return new ExternalServiceStub(this);
        }

        private final Context mContext;
        private String mServiceName;
        private OnHandshakeSucceededListener mListener;
    }

    private ExternalServiceStub(final Builder builder) {
        mServiceName = builder.mServiceName;
        mListener = builder.mListener;
        mInvokeHelper = new InvokeHelper(builder.mContext);
    }

    /**
     * @return the helper that holds the invocable functions
     */
    public InvokeHelper getInvokeHelper() {
        return mInvokeHelper;
    }

    @Override
    public void handshake(final int offeredVersion, final IExternalServiceClientCallback callback) {
        Log.i(mServiceName, "handshake version " + offeredVersion);
        // With no listener set, the handshake is only logged and the client's callback is not kept
        // anywhere.
        if (mListener != null) {
            mListener.onHandshakeSucceeded(this, offeredVersion, callback);
        }
    }

    @Override
    public String invoke(final String functionName, final String args) {
        try {
            // args must be the text of a JSON array such as "[2, false]"; text that does not parse
            // makes the JSONArray constructor throw, and that error is wrapped below like any
            // error from the helper.
            return mInvokeHelper.invoke(functionName, new JSONArray(args));
        } catch (Exception e) {
            // hand the error to the client
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private final String mServiceName;
    private final OnHandshakeSucceededListener mListener;
    private final InvokeHelper mInvokeHelper;
}
