/*
 * Stand-in for Tag Manager's entry point, which this build cannot get. There is no Tag Manager
 * server here, so loadContainerPreferNonDefault has no saved or downloaded container to prefer: it
 * reads the default container from the given raw resource (see ContainerHolder) and hands the
 * holder back through a PendingResult whose callback is posted on the main looper, as an answer
 * would arrive.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

public class TagManager {

    private static TagManager sInstance;

    private final Context mContext;

    private TagManager(Context context) {
        mContext = context;
    }

    /**
     * One instance per application context.
     */
    public static synchronized TagManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new TagManager(appContext);
        }
        return sInstance;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        return new ContainerPendingResult(new ContainerHolder(mContext, defaultContainerResourceId));
    }

    /**
     * The holder is ready when this is made, so waits and timeouts never run out.
     */
    private static final class ContainerPendingResult extends PendingResult<ContainerHolder> {

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final ContainerHolder mContainerHolder;
        private volatile boolean mCanceled;

        ContainerPendingResult(ContainerHolder containerHolder) {
            mContainerHolder = containerHolder;
        }

        @Override
        public ContainerHolder await() {
            return mContainerHolder;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit units) {
            return mContainerHolder;
        }

        @Override
        public void cancel() {
            mCanceled = true;
        }

        @Override
        public boolean isCanceled() {
            return mCanceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super ContainerHolder> callback) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mCanceled) {
                        callback.onResult(mContainerHolder);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit units) {
            setResultCallback(callback);
        }
    }
}
