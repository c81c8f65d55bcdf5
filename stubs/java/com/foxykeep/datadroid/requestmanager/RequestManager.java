/*
 * Stand-in for DataDroid's RequestManager (the library is served by no registry), written from
 * this app's callers: execute() starts the RequestService with the Request and a ResultReceiver;
 * the outcome reaches the request's listeners on the main thread and is kept, so a screen that
 * comes back after the request ended can have it delivered with callListenerWithCachedData().
 * Every method is called on the main thread.
 */
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class RequestManager {

    /** Receives the outcome of the requests it listens to, on the main thread. */
    public interface RequestListener {
        void onRequestFinished(Request request, Bundle resultData);

        void onRequestConnectionError(Request request, int statusCode);

        void onRequestDataError(Request request);

        void onRequestCustomError(Request request, Bundle resultData);
    }

    private final Context mContext;
    private final Class<? extends RequestService> mServiceClass;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Running requests and who listens to each.
    private final HashMap<Request, ArrayList<RequestListener>> mInProgress =
            new HashMap<Request, ArrayList<RequestListener>>();
    // The last outcome of each ended request: result code and Bundle.
    private final HashMap<Request, Object[]> mCache = new HashMap<Request, Object[]>();

    protected RequestManager(Context context, Class<? extends RequestService> serviceClass) {
        mContext = context.getApplicationContext();
        mServiceClass = serviceClass;
    }

    /** Runs the request in the service; a request equal to a running one joins it. */
    public void execute(final Request request, RequestListener listener) {
        if (!mInProgress.containsKey(request)) {
            mInProgress.put(request, new ArrayList<RequestListener>());
            // Called on the sending thread (no Handler given), so the outcome is posted to the
            // main thread here.
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCache.put(request, new Object[] {resultCode, resultData});
                            for (RequestListener l : mInProgress.remove(request)) {
                                deliver(l, request, resultCode, resultData);
                            }
                        }
                    });
                }
            };
            mContext.startService(new Intent(mContext, mServiceClass)
                    .putExtra(RequestService.EXTRA_REQUEST, request)
                    .putExtra(RequestService.EXTRA_RECEIVER, receiver));
        }
        addRequestListener(listener, request);
    }

    public boolean isRequestInProgress(Request request) {
        return mInProgress.containsKey(request);
    }

    public void addRequestListener(RequestListener listener, Request request) {
        ArrayList<RequestListener> listeners = mInProgress.get(request);
        if (listeners != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Detaches the listener from every running request. */
    public void removeRequestListener(RequestListener listener) {
        for (ArrayList<RequestListener> listeners : mInProgress.values()) {
            listeners.remove(listener);
        }
    }

    /** Delivers the kept outcome of an ended request; nothing when there is none. */
    public void callListenerWithCachedData(RequestListener listener, Request request) {
        Object[] outcome = mCache.get(request);
        if (outcome != null) {
            deliver(listener, request, (Integer) outcome[0], (Bundle) outcome[1]);
        }
    }

    private static void deliver(RequestListener listener, Request request, int resultCode,
            Bundle resultData) {
        switch (resultCode) {
            case RequestService.RESULT_OK:
                listener.onRequestFinished(request, resultData);
                break;
            case RequestService.RESULT_CONNECTION_ERROR:
                listener.onRequestConnectionError(request,
                        resultData.getInt(RequestService.EXTRA_STATUS_CODE));
                break;
            default:
                listener.onRequestDataError(request);
                break;
        }
    }
}
