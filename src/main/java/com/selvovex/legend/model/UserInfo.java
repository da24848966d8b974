/*
 * Holds a signed-in user's name, display name, email and token, read from a JSON object or left
 * empty by the no-argument constructor.
 */
package com.selvovex.legend.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {

    public String name = "";
    public String displayName = "";
    public String email = "";
    public String token = "";

    public UserInfo(JSONObject json) {
        try {
            // Each key is optional, and a missing key keeps its empty-string default. A
            // JSONException is logged and skips the remaining keys, while values already read stay
            // set.
            if (json.has("user_nicename")) {
                this.name = json.getString("user_nicename");
            }
            if (json.has("user_email")) {
                this.email = json.getString("user_email");
            }
            if (json.has("token")) {
                this.token = json.getString("token");
            }
            if (json.has("user_display_name")) {
                this.displayName = json.getString("user_display_name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public UserInfo() {

    }
}
