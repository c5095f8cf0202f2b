/*
 * Shared callback that ignores its Boolean result, for callers that need no reaction.
 */
package com.pelneza.app.viewmodel

val noOpForwardCallback: (Boolean) -> Unit = {}
