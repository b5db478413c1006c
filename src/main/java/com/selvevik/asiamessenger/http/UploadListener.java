package com.selvevik.asiamessenger.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.net.URI;

/**
 * Callbacks of an upload by FileDownloadTask.post, in this order: setRequestURI, setRequestHeaders,
 * sendStartMessage, sendProgressMessage (as the body is written), then sendResponseMessage for a 2xx
 * reply or sendFailureMessage otherwise, or sendCancelMessage if cancelled; sendFinishMessage last
 * unless cancelled.
 */
public interface UploadListener {

    void sendResponseMessage(HttpResponse response) throws IOException;

    void sendProgressMessage(int bytesWritten, int totalSize);

    void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    void sendStartMessage();

    void sendFinishMessage();

    void sendCancelMessage();

    void sendRetryMessage(int retryNo);

    void setRequestURI(URI requestURI);

    void setRequestHeaders(Header[] requestHeaders);
}
