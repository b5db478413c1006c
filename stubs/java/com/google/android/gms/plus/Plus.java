// Stand-in for Google Play services plus (legacy Google+ API, not served here): the current
// person and account name come from the Google account typed on the plain sign-in screen
// (stubs.signin.SignInActivity), for a connected client.
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

import stubs.signin.SignInActivity;

public final class Plus {
    public static final Api API = new Api("Plus.API");

    public interface People {
        Person getCurrentPerson(GoogleApiClient client);
    }

    public interface Account {
        String getAccountName(GoogleApiClient client);
    }

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            SignInActivity.Account account = SignInActivity.account(ConnectionResult.GOOGLE_SERVICE);
            if (!client.isConnected() || account == null) {
                return null;
            }
            return new Person(account.id, account.name, account.pictureUri(), "");
        }
    };

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            SignInActivity.Account account = SignInActivity.account(ConnectionResult.GOOGLE_SERVICE);
            if (!client.isConnected() || account == null) {
                return null;
            }
            return account.email;
        }
    };
}
