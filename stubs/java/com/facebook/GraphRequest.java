// Stand-in for the Facebook SDK (not served here): Graph requests for the signed-in user ("me" or
// "/<user id>") answer, on the main thread, from the account typed on the plain sign-in screen
// (fields id, name, first_name, last_name, email, gender, link, picture.data.url); any other path,
// or no signed-in account, answers an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.signin.SignInActivity;

public class GraphRequest {
    public static final String SERVICE = "Facebook";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    /**
     * Unlike the Facebook SDK, the stub does not send the request over the network from a
     * background task, and it returns no GraphRequestAsyncTask. It builds the response at once on
     * the calling thread and posts only the callback to the main looper.
     */
    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() {
        SignInActivity.Account account = SignInActivity.account(SERVICE);
        if (accessToken == null || account == null || !account.id.equals(accessToken.getUserId())) {
            return new GraphResponse(null, new FacebookRequestError("No signed-in user for this access token"));
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        if (httpMethod != HttpMethod.GET || !(path.equals("me") || path.equals(account.id))) {
            return new GraphResponse(null, new FacebookRequestError("Unsupported request: " + httpMethod + " " + graphPath));
        }
        try {
            // The fields parameter is ignored and every field below is always returned. The Graph
            // API returns only the fields asked for. gender and link are always empty here.
            JSONObject json = new JSONObject();
            json.put("id", account.id);
            json.put("name", account.name);
            json.put("first_name", account.firstName());
            json.put("last_name", account.lastName());
            json.put("email", account.email);
            json.put("gender", "");
            json.put("link", "");
            json.put("picture", new JSONObject().put("data", new JSONObject().put("url", account.pictureUri())));
            return new GraphResponse(json, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }
}
