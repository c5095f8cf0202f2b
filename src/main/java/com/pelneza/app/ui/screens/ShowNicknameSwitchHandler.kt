/*
 * Handles the nickname-visibility switch: it updates the UI state, saves the choice to private
 * shared preferences and forwards it to the view model.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelneza.app.viewmodel.ChatViewModel

internal class ShowNicknameSwitchHandler(
    private val viewModel: ChatViewModel,
    private val showNicknameOn: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override operator fun invoke(v: Boolean) {
        // The state is set first so the switch shows the new value even if the preference write
        // fails.
        showNicknameOn.value = v
        try {
            viewModel.context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("show_group_nickname", v).apply()
        } catch (_: Exception) {}
        // A failed preference write is swallowed, and the view model is still updated.
        viewModel.setShowGroupNickname(v)
    }
}
