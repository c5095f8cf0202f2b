/*
 * Describes one media item of a moment, either an image or a video, parsed from a JSON object that
 * must carry a file_id.
 */
package com.pelneza.app.model

import org.json.JSONObject

/** 朋友圈一张图 / 一个视频。 */
data class MomentImage(
    val fileId: String,
    val w: Int = 0,
    val h: Int = 0,
    val type: String = "image",   // "image" / "video"
    val duration: Int = 0,
    val thumb: String = "",
) {
    /**
     * Only the exact type "video" counts. fromJson maps any other type value to "image".
     */
    val isVideo: Boolean get() = type == "video"

    companion object {
        /** file_id 缺失时返回 null。 */
        fun fromJson(j: JSONObject): MomentImage? {
            // A file_id that is empty or the literal "null" yields null, which Moment.fromJson's
            // mapNotNull drops.
            val fileId = j.optString("file_id").takeIf { it.isNotEmpty() && it != "null" }
                ?: return null
            // Width, height and duration default to 0 when they are absent. thumb uses the same
            // empty or "null" check as file_id.
            return MomentImage(
                fileId = fileId,
                w = j.optInt("w"),
                h = j.optInt("h"),
                type = j.optString("type").takeIf { it == "video" } ?: "image",
                duration = j.optInt("duration"),
                thumb = j.optString("thumb").takeIf { it.isNotEmpty() && it != "null" } ?: "",
            )
        }
    }
}
