/*
 * Does nothing when invoked; fills a required no-argument callback slot.
 */
package com.pelneza.app.ui.screens

/** + 面板的空操作回调。 */
object ChatInputBarPlusPanelEmpty3 : () -> Unit {
    override fun invoke() {}
}
