/*
 * Adapts a per-user content type lookup to index-based list callbacks.
 */
package com.pelneza.app.ui.screens

internal class UsersTabContentType(private val contentType: (AdminUser) -> Any?, private val items: List<AdminUser>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
