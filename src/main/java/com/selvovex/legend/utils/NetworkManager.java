/*
 * Sends one JSON REST request per instance through the app-wide Volley queue and reports the
 * outcome to a NetworkListener. The constructor queues the request at once, and the callbacks read
 * the listener field only when they fire. So setNetworkListener must run before the response
 * arrives. Every request first clears the shared cache, and an error becomes a message string
 * taken from the server's JSON body when possible.
 */
package com.selvovex.legend.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    private static final String TAG = "NETWORK";
    private Context context;
    private NetworkListener listener = null;

    public NetworkManager(Context context, int method, String restPoint,
                          Map<String, String> params) {

        this.context = context;
        // The request is queued here, before any listener can be set.
        sendRequest(method, restPoint, params);
    }

    public interface NetworkListener {
        void onResult(JSONObject response) throws JSONException;
        void onFail(String msg);
    }

    public interface NetworkDataListener {
        void onResult(byte[] response) throws Exception;
        void onFail(String msg);
    }

    public void setNetworkListener(NetworkListener listener) {
        this.listener = listener;
    }

    private void sendRequest(int method, String restPoint, Map<String, String> params) {
        // restPoint is relative: the login path gives BASE_URL + "wp-json/" + "jwt-auth/v1/token".
        String fullURL = Constants.API.apiRootURL + restPoint;
        AppController controller = AppController.getInstance();
        RequestQueue queue = controller.getRequestQueue();
        Cache cache = queue.getCache();
        // Empties the queue's whole shared cache, which affects every request in the app, not just
        // this one.
        cache.clear();
        // params become a flat JSON body of string values.
        JsonObjectRequest request = new JsonObjectRequest(method, fullURL, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A JSONException thrown by the listener is logged and swallowed. If no
                    // listener was set by the time the response arrives, this call throws
                    // NullPointerException.
                    listener.onResult(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorString = error.getMessage();
                Log.d(TAG, "Failed with error msg:\t" + error.getMessage());
                try {
                    // networkResponse is null when no response arrived, for example on a timeout.
                    // The NullPointerException is caught and Volley's message is kept. A JSON body
                    // such as {"message":"Invalid password"} replaces it with "Invalid password".
                    // errorString can stay null if Volley gave no message.
                    String responseBody = new String( error.networkResponse.data);
                    Log.e(TAG, responseBody);
                    JSONObject response = new JSONObject(responseBody);
                    errorString = response.getString("message");
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                listener.onFail(errorString);
            }
        });
        request.setShouldCache(false);
        // A 5000 ms timeout with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // restPoint serves as the request tag, so requests to the same endpoint share a tag.
        AppController.getInstance().addToRequestQueue(request, restPoint);
    }
}
