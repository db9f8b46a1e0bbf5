/*
 * Moves worker results onto the context's main thread by posting runnables to a Handler on its
 * main looper.
 */
package com.pa.common_base.cameraPTPcontrols;

import android.content.Context;
import android.os.Handler;

public class WorkerNotifier {
    private final Handler handler;

    public WorkerNotifier(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }
}
