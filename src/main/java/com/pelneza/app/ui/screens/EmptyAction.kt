/*
 * A shared callback that does nothing, for slots needing a () -> Unit.
 */
package com.pelneza.app.ui.screens

// 空操作回调
object EmptyAction : () -> Unit {
    override fun invoke() {}
}
