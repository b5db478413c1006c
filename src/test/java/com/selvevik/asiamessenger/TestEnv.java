package com.selvevik.asiamessenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.BackendServer;
import backend.XmppAccounts;

import com.selvevik.asiamessenger.server.ProsodyServer;
import com.selvevik.asiamessenger.server.SignalingServer;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The servers the app talks to, started once per test run on free local ports, and the steps
 * the tests share: a user registered behind the purchase step, and waiting for background work.
 */
public final class TestEnv {

    private static BackendServer backend;
    private static SignalingServer signaling;
    private static ProsodyServer prosody;

    private TestEnv() {
    }

    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                File data = Files.createTempDirectory("backend").toFile();
                prosody = new ProsodyServer();
                prosody.start(0, Files.createTempDirectory("prosody").toFile());
                backend = new BackendServer(0, data);
                backend.setXmppPort(prosody.getPort());
                backend.setXmppAccounts(XmppAccounts.prosody(prosody.prosodyctlCommand(), ProsodyServer.DOMAIN));
                backend.setBlocklistFile(prosody.getBlocklist());
                backend.start();
                System.setProperty("asiamessenger.api.url", backend.getBaseUrl());
                signaling = new SignalingServer(0);
                signaling.startServer();
                System.setProperty("asiamessenger.signal.url", "ws://localhost:" + signaling.getPort() + "/");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return backend;
    }

    public static ProsodyServer prosody() {
        backend();
        return prosody;
    }

    public static SignalingServer signaling() {
        backend();
        return signaling;
    }

    /** A user registered on the backend, stored on this device as the app stores it after the purchase. */
    public static String signIn(Context context, String mobile, String firstName, String lastName) {
        String id = backend().addUser("964", mobile, firstName, lastName, "1", "1990-01-01");
        AppHelper.putEncryptedPref(context, id, "user_id");
        AppHelper.putEncryptedPref(context, backend.getApiKey(), "key_enc_dec");
        AppHelper.putEncryptedPref(context, "964", "country_key_code");
        AppHelper.putEncryptedPref(context, "completed", "reg_status");
        return id;
    }

    /** Runs the main looper until the condition holds, letting background threads work meanwhile. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
