/*
 * Returns null for every item, so no explicit key is supplied.
 */
package com.pelneza.app.ui.screens

private object EmojiGridDefaultKey: (String) -> Any? {
    override fun invoke(item: String): Any? = null
}
