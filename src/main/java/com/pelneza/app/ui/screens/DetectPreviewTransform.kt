/*
 * Sends pinch and pan gestures from a pointer input scope to PreviewTransformHandler, which writes
 * them into the shared preview scale and offset states.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Passing false leaves panZoomLock off.
 */
internal suspend fun PointerInputScope.detectPreviewTransform(previewScale: MutableState<Float>, previewOffset: MutableState<Offset>) = detectTransformGestures(false, PreviewTransformHandler(previewScale, previewOffset))
