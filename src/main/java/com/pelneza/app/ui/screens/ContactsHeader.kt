/*
 * Emits the "联系人" (contacts) section title inside a lazy list item, through ForwardSectionHeader
 * with the dim colour.
 */
package com.pelneza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 转发列表"联系人"分组标题。 */
@Composable
internal fun LazyItemScope.ContactsHeader(dimColor: Color) {
    ForwardSectionHeader("联系人", dimColor)
}
