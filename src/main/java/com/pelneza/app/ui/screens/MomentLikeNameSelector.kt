/*
 * Singleton selector that returns a like's name as a CharSequence and does nothing more.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.MomentLike

internal object MomentLikeNameSelector : (MomentLike) -> CharSequence {
    override fun invoke(it: MomentLike): CharSequence = it.name
}
