/*
 * Suspend task that writes already-decoded bytes to the given file, replacing its contents; the
 * scope argument is unused.
 */
package com.pelneza.app.ui.screens

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class MomentVideoWriter(
    private val file: File,
    private val decoded: ByteArray,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        file.writeBytes(decoded)
    }
}
