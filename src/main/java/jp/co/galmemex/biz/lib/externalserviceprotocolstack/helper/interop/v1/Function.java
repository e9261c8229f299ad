package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import android.os.Handler;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Caller;

import org.json.JSONArray;

/**
 * A method of a target instance that is invoked by name on the handler's thread.
 */
public class Function {

    /**
     * constructor
     *
     * @param handler handler of the thread to invoke on
     * @param target target instance
     * @param method method of the target
     * @param prefix function name prefix (nullable)
     */
    public Function(final Handler handler, final Object target, final Method method, final String prefix) {
        mHandler = handler;
        mTarget = target;
        mMethod = method;
        mFunctionName = (prefix == null ? "" : prefix) + method.getName();
    }

    /**
     * @return function name
     */
    public String getFunctionName() {
        return mFunctionName;
    }

    /**
     * Invoke the method with arguments converted to its parameter types.
     *
     * @param args invocation arguments
     *
     * @return result as text, or null
     */
    public String invoke(final JSONArray args) throws Exception {
        final Class<?>[] types = mMethod.getParameterTypes();
        final Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                params[i] = args.getInt(i);
            } else if (types[i] == boolean.class) {
                params[i] = args.getBoolean(i);
            } else {
                params[i] = args.get(i);
            }
        }

        final Object result = Caller.call(mHandler, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return mMethod.invoke(mTarget, params);
            }
        });

        return result == null ? null : result.toString();
    }

    private final Handler mHandler;
    private final Object mTarget;
    private final Method mMethod;
    private final String mFunctionName;
}
