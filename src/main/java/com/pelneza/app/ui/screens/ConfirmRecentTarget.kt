package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState

/** 点选转发目标后记为待确认。 */
private fun confirmForwardTarget(t: ForwardTarget, fwdConfirm: MutableState<ForwardTarget?>) = { fwdConfirm.value = t }
