/*
 * Immutable value holding one search hit's id, sender name, content and time text.
 */
package com.pelneza.app.ui.screens

internal data class SearchResultItem(
    val id: Int,
    val senderName: String,
    val content: String,
    val time: String,
)
