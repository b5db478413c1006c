/*
 * Checks how ApiClient.handleResponseCode reads a server StatusMessage under Robolectric: a code
 * of "0" returns true, and any other code returns false and shows a toast. The toast carries the
 * server's messagetodisplay text when present, and otherwise the error_occured string. Each case
 * builds its StatusMessage from a JSON literal through Gson.
 */
package com.selvevik.asiamessenger.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.model.StatusMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses the JSON with Gson so each test feeds handleResponseCode the same StatusMessage shape
     * the client gets from the server.
     */
    private static StatusMessage status(String json) {
        return new Gson().fromJson(json, StatusMessage.class);
    }

    @Test
    public void codeZeroIsSuccess() {
        assertTrue(ApiClient.handleResponseCode(context, status("{\"code\":\"0\"}")));
    }

    @Test
    public void otherCodeShowsTheServersMessageAndFails() {
        assertFalse(ApiClient.handleResponseCode(context,
                status("{\"code\":\"-1\",\"messagetodisplay\":\"This account is not registered\"}")));
        // The toast is posted to the main looper, so it has to be run before the latest toast text
        // can be read.
        ShadowLooper.idleMainLooper();
        assertEquals("This account is not registered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noMessageOrNoStatusShowsTheGenericError() {
        assertFalse(ApiClient.handleResponseCode(context, status("{\"code\":\"-2\"}")));
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());
        // A null status counts as a failure too, rather than throwing.
        assertFalse(ApiClient.handleResponseCode(context, null));
    }
}
