/*
 * Function object that returns an AdminUser's id, typed as Any.
 */
package com.pelneza.app.ui.screens

internal object TrashTabIdSelector : (AdminUser) -> Any {
    override fun invoke(user: AdminUser): Any = user.id
}
