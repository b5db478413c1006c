package com.selvevik.asiamessenger.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands the results of an APIService job to a listener, on the Handler's thread. Without a listener
 * results are dropped.
 */
public class ApiResultReceiver extends ResultReceiver {
    private OnReceiveResultListener listener;

    public interface OnReceiveResultListener {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public ApiResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(OnReceiveResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            listener.onReceiveResult(resultCode, resultData);
        }
    }
}
