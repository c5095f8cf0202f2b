/*
 * Stores a place attached to a moment and converts it to and from a string. Encode writes four
 * JSON fields. Parse reads that JSON back and also accepts plain text as the name, so any
 * non-blank stored value still loads.
 */
package com.pelneza.app.model

import org.json.JSONObject

/**
 * 发布瞬间的位置。编码为 JSON：name、address、lat、lng。
 * 解析时兼容非 JSON 数据（整串作为名称）。
 */
data class MomentLocation(
    val name: String,
    val address: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0
) {
    fun encode(): String = JSONObject().apply {
        put("name", name)
        put("address", address)
        put("lat", lat)
        put("lng", lng)
    }.toString()

    /**
     * True when either coordinate is nonzero, so a point exactly at 0,0 counts as having no
     * coordinates.
     */
    val hasCoord: Boolean get() = lat != 0.0 || lng != 0.0

    companion object {
        fun parse(raw: String?): MomentLocation? {
            val s = raw?.trim().orEmpty()
            // Null or blank input yields no location.
            if (s.isEmpty()) return null
            if (s.startsWith("{")) {
                return try {
                    val o = JSONObject(s)
                    // The name falls back to the address, then to the fixed default, skipping
                    // empty values and the text null.
                    val name = o.optString("name").takeIf { it.isNotEmpty() && it != "null" }
                        ?: o.optString("address").takeIf { it.isNotEmpty() && it != "null" }
                        ?: "位置"
                    MomentLocation(
                        name = name,
                        address = o.optString("address"),
                        lat = o.optDouble("lat", 0.0),
                        lng = o.optDouble("lng", 0.0)
                    )
                } catch (e: Exception) {
                    // Text that starts with a brace but is not valid JSON becomes the whole name.
                    MomentLocation(name = s)
                }
            }
            return MomentLocation(name = s)
        }
    }
}
