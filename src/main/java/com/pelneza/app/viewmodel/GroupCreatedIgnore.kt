/*
 * An Int? callback that does nothing and discards the id passed in.
 */
package com.pelneza.app.viewmodel

internal object GroupCreatedIgnore : (Int?) -> Unit {
    override fun invoke(id: Int?) {}
}
