/*
 * Stand-in for Tag Manager's ContainerHolder, which this build cannot get. There is no Tag Manager
 * server here, so the container is always the default one: the JSON object in the raw resource
 * that the app passed to TagManager.loadContainerPreferNonDefault. getStatus() is success when that
 * resource was read, otherwise an internal error with no container. refresh() reads the resource
 * again; if that fails, the container already held stays.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import timber.log.Timber;

public class ContainerHolder implements Result {

    private final Context mContext;
    private final int mDefaultContainerResourceId;
    private Status mStatus;
    private Container mContainer;

    ContainerHolder(Context context, int defaultContainerResourceId) {
        mContext = context;
        mDefaultContainerResourceId = defaultContainerResourceId;
        try {
            mContainer = readContainer();
            mStatus = Status.RESULT_SUCCESS;
        } catch (Exception e) {
            Timber.e("ContainerHolder() error= %s", e.getMessage());
            mStatus = new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage());
        }
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public Container getContainer() {
        return mContainer;
    }

    public void refresh() {
        try {
            mContainer = readContainer();
            mStatus = Status.RESULT_SUCCESS;
        } catch (Exception e) {
            Timber.e("refresh() error= %s", e.getMessage());
        }
    }

    private Container readContainer() throws Exception {
        InputStream in = mContext.getResources().openRawResource(mDefaultContainerResourceId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new Container(new JSONObject(out.toString("UTF-8")));
        } finally {
            in.close();
        }
    }
}
