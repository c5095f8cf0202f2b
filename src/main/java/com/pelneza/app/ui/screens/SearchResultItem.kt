package com.pelneza.app.ui.screens

/**
 * Data class, so equality and hashing cover all four fields.
 */
private data class SearchResultItem(
    val id: Int,
    val senderName: String,
    val content: String,
    val time: String,
)
