/*
 * Function object that empties the shared play-file state when invoked.
 */
package com.pelneza.app.ui.screens

import androidx.compose.runtime.MutableState
import java.io.File

class ClearPlayFileAction(
    private val playFile: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        playFile.value = null
    }
}
