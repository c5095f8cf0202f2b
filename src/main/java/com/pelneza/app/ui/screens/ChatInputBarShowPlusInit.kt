/*
 * Each call returns a new mutable Boolean state that starts at false, not a shared instance.
 */
package com.pelneza.app.ui.screens

/** mutableStateOf(false) 初始值的 non-SAM 类。 */
object ChatInputBarShowPlusInit : () -> androidx.compose.runtime.MutableState<Boolean> {
    override fun invoke(): androidx.compose.runtime.MutableState<Boolean> =
        androidx.compose.runtime.mutableStateOf(false)
}
