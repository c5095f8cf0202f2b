/*
 * Callback wrapper that forwards each call to onOpenGroupManage.
 */
package com.pelneza.app.ui.screens

internal class OpenGroupManageAction(private val onOpenGroupManage: () -> Unit) : () -> Unit {
    override fun invoke() {
        onOpenGroupManage.invoke()
    }
}
