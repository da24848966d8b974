/*
 * Registration payload whose properties Gson writes under the JSON keys username, email and
 * password.
 */
package com.selvovex.legend.model

import com.google.gson.annotations.SerializedName

data class RegisterUser(
        @SerializedName("username")
        val userName: String,
        @SerializedName("email")
        val email: String,
        @SerializedName("password")
        val password: String
)
