/*
 * Stand-in for DataDroid's RequestService (the library is served by no registry), written from
 * this app's callers: the service that RequestManager starts with a Request. It runs
 * getOperationForType(type).execute(this, request) on up to getMaximumNumberOfThreads() threads
 * and sends the outcome back through the ResultReceiver the Intent carries: the operation's
 * Bundle (an empty one for null), a ConnectionException's status code, or a DataException.
 */
package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class RequestService extends Service {

    /** One kind of request: does the work and returns its result. */
    public interface Operation {
        Bundle execute(Context context, Request request) throws ConnectionException, DataException;
    }

    // The Intent and result contract shared with RequestManager.
    public static final String EXTRA_REQUEST = "com.foxykeep.datadroid.extra.request";
    public static final String EXTRA_RECEIVER = "com.foxykeep.datadroid.extra.receiver";
    public static final String EXTRA_STATUS_CODE = "com.foxykeep.datadroid.extra.statusCode";
    public static final int RESULT_OK = 0;
    public static final int RESULT_CONNECTION_ERROR = 1;
    public static final int RESULT_DATA_ERROR = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ThreadPoolExecutor mExecutor;
    // Both touched on the main thread only.
    private int mRunning;
    private int mLastStartId;

    protected abstract int getMaximumNumberOfThreads();

    public abstract Operation getOperationForType(int requestType);

    @Override
    public void onCreate() {
        super.onCreate();
        int threads = getMaximumNumberOfThreads();
        mExecutor = new ThreadPoolExecutor(threads, threads, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Idle threads end, so a finished service holds no thread.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        mRunning++;
        mLastStartId = startId;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(intent);
                } finally {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Stops once the last running request is done and no newer one came.
                            if (--mRunning == 0) {
                                stopSelf(mLastStartId);
                            }
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        Request request = intent.getParcelableExtra(EXTRA_REQUEST);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        try {
            Bundle result = getOperationForType(request.getRequestType()).execute(this, request);
            receiver.send(RESULT_OK, result != null ? result : new Bundle());
        } catch (ConnectionException e) {
            Bundle error = new Bundle();
            error.putInt(EXTRA_STATUS_CODE, e.getStatusCode());
            receiver.send(RESULT_CONNECTION_ERROR, error);
        } catch (DataException e) {
            receiver.send(RESULT_DATA_ERROR, new Bundle());
        }
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
