package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Writes this instance's fixed isVideo value into groupCallVideo whenever it is invoked.
 */
private class SetGroupCallVideo(private val isVideo: Boolean, private val groupCallVideo: MutableState<Boolean>) : () -> Unit { override fun invoke() { groupCallVideo.value = isVideo } }
