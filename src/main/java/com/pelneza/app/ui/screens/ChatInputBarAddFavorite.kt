/*
 * Callback that saves the current input as a favorite, bumps the refresh counter, then shows a
 * brief confirmation toast.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import com.pelneza.app.util.ChatFavorites

private class ChatInputBarAddFavorite(
    private val context: Context,
    private val inputText: String,
    private val favTickState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        ChatFavorites.add(context, inputText)
        // The counter carries no data; changing it recomposes its readers.
        favTickState.intValue++
        Toast.makeText(context, "已收藏", Toast.LENGTH_SHORT).show()
    }
}
