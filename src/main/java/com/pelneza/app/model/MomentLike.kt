/*
 * Models one like on a moment, read from a JSON object.
 */
package com.pelneza.app.model

import org.json.JSONObject

data class MomentLike(val userId: Int, val name: String) {
    companion object {
        /**
         * Missing keys give a zero id and an empty name.
         */
        fun fromJson(json: JSONObject) = MomentLike(
            userId = json.optInt("user_id"),
            name = json.optString("name")
        )
    }
}
