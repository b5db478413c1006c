package com.selvevik.asiamessenger.connectivity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.model.StatusMessage;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import retrofit2.Retrofit;

import java.util.concurrent.Executor;

/**
 * Builds the REST API client and handles the status block of its replies.
 */
public class ApiClient {

    /** Base URL of the REST backend, ending with "/"; set by the System property asiamessenger.api.url. */
    public static String apiUrl = withSlash(System.getProperty("asiamessenger.api.url", "http://localhost:8085/"));

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    public static MyApiEndpointInterface createApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(apiUrl)
                .addConverterFactory(new PlainTextConverterFactory())
                // callbacks run on the main thread, as on Android, wherever the code runs
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                })
                .build();
        return retrofit.create(MyApiEndpointInterface.class);
    }

    /**
     * Returns true for status code "0" (success). For any other code, or no status at all, it
     * shows the server's message to display (or a generic error) and returns false.
     */
    public static boolean handleResponseCode(Context context, StatusMessage status) {
        if (status != null && "0".equals(status.getCode())) {
            return true;
        }
        String message = status == null ? null : status.getMessageToDisplay();
        if (message == null || message.trim().length() == 0) {
            message = context.getString(R.string.error_occured);
        }
        if (context instanceof Activity) {
            SnackbarUtils.showErrorSnackbar((Activity) context, message);
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
