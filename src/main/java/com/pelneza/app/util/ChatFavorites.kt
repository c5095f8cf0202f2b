/*
 * Stores favourite phrases on the device as one JSON array string. Every call reads or rewrites
 * the whole list.
 */
package com.pelneza.app.util

import android.content.Context
import org.json.JSONArray

/** 收藏的常用语，存在本机（最新的在前）。 */
object ChatFavorites {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("chat_favorites", Context.MODE_PRIVATE)

    fun all(ctx: Context): List<String> {
        // A missing key parses as an empty array, so the result is an empty list.
        val arr = JSONArray(prefs(ctx).getString("items", "[]"))
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /**
     * Puts text first and drops any earlier copy. For example, adding b to [a, b] gives [b, a].
     */
    fun add(ctx: Context, text: String) = save(ctx, listOf(text) + all(ctx).filter { it != text })

    fun remove(ctx: Context, text: String) = save(ctx, all(ctx).filter { it != text })

    private fun save(ctx: Context, list: List<String>) = prefs(ctx).edit().putString("items", JSONArray(list).toString()).apply()
}
