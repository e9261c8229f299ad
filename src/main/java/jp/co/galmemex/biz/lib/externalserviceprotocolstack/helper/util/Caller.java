package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * This class is utility to call invocation with consider Thread context.
 *
 */
public class Caller {

    public static <T> T call(final Handler handler, final Callable<T> callable) throws Exception {

        // 1. called as other thread.
        if (handler.getLooper() != Looper.myLooper()) {

            try {
                FutureTask<T> future = new FutureTask<>(callable);

                // call method on the handler's thread.
                handler.post(future);

                return future.get();

            } catch (ExecutionException e) {
                // unwrap invocation exception
                if (e.getCause() instanceof InvocationTargetException) {
                    throw (Exception) e.getCause().getCause();
                } else if (e.getCause() instanceof Exception) {
                    throw (Exception) e.getCause();
                } else {
                    throw e;
                }
            }

        }

        // 2. called as same thread. then directly
        return callable.call();
    }

}
