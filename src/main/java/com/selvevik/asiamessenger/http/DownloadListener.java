package com.selvevik.asiamessenger.http;

import org.apache.http.Header;

/**
 * Callbacks of a download by FileDownloadTask.get: onStart, onProgress (as bytes arrive), then
 * onSuccess for a 2xx reply or onFailure otherwise, and onFinish; onCancel instead if cancelled.
 */
public abstract class DownloadListener {

    public void onStart() {
    }

    /** totalSize is -1 when the server does not tell the length. */
    public void onProgress(int bytesWritten, int totalSize) {
    }

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    public void onFinish() {
    }

    public void onCancel() {
    }
}
