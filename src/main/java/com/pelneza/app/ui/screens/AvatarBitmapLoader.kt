/*
 * Suspend loader that fetches a bitmap, or null, for one avatar string through ChatApiClient,
 * ignoring the scope it receives.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap

import com.pelneza.app.network.ChatApiClient

import kotlinx.coroutines.CoroutineScope

internal class AvatarBitmapLoader(
    private val avatar: String,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? = ChatApiClient.loadAvatar(avatar)
}
