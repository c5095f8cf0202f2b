/*
 * Stateless singleton callback that accepts a moment and does nothing with it.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.Moment

internal object MomentCardNoOp1 : (Moment) -> Unit {
    override fun invoke(it: Moment) {
    }
}
