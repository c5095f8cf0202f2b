/*
 * Maps a list index to the key of that user.
 */
package com.pelneza.app.ui.screens

internal class UsersTabItemKey(private val key: (AdminUser) -> Any, private val items: List<AdminUser>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
