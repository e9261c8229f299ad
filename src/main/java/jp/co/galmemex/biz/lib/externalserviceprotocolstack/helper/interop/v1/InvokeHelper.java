package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.lang.reflect.Method;
import java.util.HashMap;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;

import org.json.JSONArray;

/**
 * This is the helper class to invoke java function from external control service string command.
 * Public methods annotated with {@link Invocable} are registered by name and invoked
 * on the main thread or on a worker thread.
 */
public class InvokeHelper {

    /**
     * constructor
     *
     */
    public InvokeHelper(final Context context) {
        mMainHandler = new Handler(context.getMainLooper());
        mWorkerHandlerThread = new HandlerThread("InvokeHelper : worker thread");
        mWorkerHandlerThread.start();
        mWorkerHandler = new Handler(mWorkerHandlerThread.getLooper());
    }

    /**
     * dispose manager.
     *
     */
    public void dispose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWorkerHandlerThread.quitSafely();
        } else {
            mWorkerHandlerThread.quit();
        }
    }

    /**
     * Add auto detection target (as 'Invocable') instances.
     *
     * @param targets target instances
     *
     * @return this instance
     */
    public InvokeHelper add(final Object[] targets) {
        return add(targets, null);
    }

    /**
     * Add auto detection target (as 'Invocable') instances.
     *
     * @param targets target instances
     * @param prefix functions prefix
     *
     * @return this instance
     */
    public InvokeHelper add(final Object[] targets, final String prefix) {
        for (Object t : targets) {
            add(t, prefix);
        }
        return this;
    }

    /**
     * Add auto detection target (as 'Invocable') instance.
     *
     * @param target auto detection target
     *
     * @return this instance
     */
    public InvokeHelper add(final Object target) {
        return add(target, null);
    }


    /**
     * Add auto detection target (as 'Invocable') instance.
     *
     * @param target auto detection target
     * @param prefix functions prefix
     *
     * @return this instance
     */
    public InvokeHelper add(final Object target, final String prefix) {
        for (Method method : target.getClass().getMethods()) {

            Invocable annotation = method.getAnnotation(Invocable.class);
            if (annotation == null) {
                continue;
            }

            final Handler callerHandler = annotation.invokeAtMainThread() ? mMainHandler : mWorkerHandler;

            final Function function = new Function(callerHandler, target, method, prefix);

            if (mFunctionMap.containsKey(function.getFunctionName())) {
                throw new AssertionError("Duplicated function name '" + function.getFunctionName() + "'");
            }
            mFunctionMap.put(function.getFunctionName(), function);
        }

        return this;
    }

    /**
     * Invoke target function.
     *
     * @param functionName invocation function name
     * @param args invocation arguments
     *
     * @return result
     */
    public String invoke(final String functionName, final JSONArray args) throws Exception {

        Function f = mFunctionMap.containsKey(functionName) ? mFunctionMap.get(functionName) : null;

        if (f == null) {
            throw new RuntimeException("function '" + functionName + "' is not defined.");
        }

        return f.invoke(args);
    }

    private final HandlerThread mWorkerHandlerThread;
    private final Handler mWorkerHandler;
    private final Handler mMainHandler;
    private final HashMap<String, Function> mFunctionMap = new HashMap<>();
}
