package com.peltatro.data.requestmanager;

import android.content.Context;

import com.velritro.config.WSConfig;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.peltatro.data.service.BaseService;

/**
 * Manager for data coming from the webServer.
 */
public final class BaseRequestManager extends RequestManager {

    private static BaseRequestManager sInstance;

    /**
     * Gets or creates an instance of {@link BaseRequestManager} associated with the given
     * {@link Context}.
     * @param context A {@link Context}.
     * @param type The root to set in {@link WSConfig}.
     * @return An instance of {@link BaseRequestManager}.
     */
    public static BaseRequestManager from(Context context, int type) {
        // The root is set on every call, before the instance check, so each caller's type applies
        // even when the existing instance is reused.
        WSConfig.setRoot(type);
        // Only the first caller's context is kept; contexts passed later are not used.
        if (sInstance == null) {
            sInstance = new BaseRequestManager(context);
        }

        return sInstance;
    }

    private BaseRequestManager(Context context) {
        super(context, BaseService.class);
    }
}
