/*
 * Suspend loader that returns static-map bytes for a moment location's coordinates through
 * ChatApiClient, using the captured token.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.MomentLocation
import com.pelneza.app.network.ChatApiClient

import kotlinx.coroutines.CoroutineScope

internal class MomentLocationMapLoader(
    private val token: String,
    private val location: MomentLocation,
) : suspend (CoroutineScope) -> ByteArray {
    /**
     * The three trailing numbers are constants, identical for every location.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray =
        ChatApiClient.geoStaticMap(token, location.lat, location.lng, 16, 400, 220)
}
