/*
 * Uses each user's numeric id as that user's key.
 */
package com.pelneza.app.ui.screens

internal object UsersTabKeySelector : (AdminUser) -> Int {
    override fun invoke(user: AdminUser): Int = user.id
}
