/*
 * Builds a lazy list key for each chat row from the row's triple, ignoring the index.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.ChatMessage

import kotlin.Pair
import kotlin.Triple

internal object MessageKeyFactory : (Int, Pair<String, Triple<String, String?, ChatMessage?>>) -> String {
    override fun invoke(@Suppress("UNUSED_PARAMETER") _index: Int, item: Pair<String, Triple<String, String?, ChatMessage?>>): String =
        item.second.third?.let { "msg_${it.id}" }
            ?: item.second.second?.let { "jr_notice_$it" }
            ?: "notice_${item.second.first}"
}
