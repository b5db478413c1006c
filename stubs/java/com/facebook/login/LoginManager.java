// Stand-in for the Facebook SDK (not served here): logging in opens the plain sign-in screen
// (stubs.signin.SignInActivity) for a result; the result, routed through CallbackManager, sets the
// current AccessToken and Profile from the typed account and calls onSuccess, or onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import stubs.signin.SignInActivity;

public class LoginManager {
    /** The Facebook SDK's login request code (0xface). */
    public static final int REQUEST_CODE = 0xface;
    private static LoginManager instance;

    private Collection<String> permissions = new ArrayList<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.Impl.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return;
                }
                SignInActivity.Account account = SignInActivity.account(GraphRequest.SERVICE);
                if (account == null) {
                    callback.onError(new FacebookException("Login returned no account"));
                    return;
                }
                // The token string is a random UUID and every asked permission counts as granted,
                // where the SDK takes both from Facebook's answer.
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), account.id, permissions);
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(account.id, account.firstName(), "", account.lastName(),
                        account.name, account.pictureUri()));
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Publish permissions are accepted here; the SDK throws a FacebookException when one is
        // passed as a read permission.
        this.permissions = new ArrayList<>(permissions);
        activity.startActivityForResult(SignInActivity.intent(activity, GraphRequest.SERVICE), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        SignInActivity.signOut(GraphRequest.SERVICE);
    }
}
