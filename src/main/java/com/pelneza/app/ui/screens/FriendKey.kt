/*
 * Gives each friend its id field as its key.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.Friend

internal val FriendKey: (Friend) -> Any = { it.id }
