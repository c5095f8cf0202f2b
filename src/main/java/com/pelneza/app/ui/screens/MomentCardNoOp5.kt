package com.pelneza.app.ui.screens

import com.pelneza.app.model.Moment

/**
 * Singleton that ignores both the moment and the index; nothing happens.
 */
internal object MomentCardNoOp5 : (Moment, Int) -> Unit {
    override fun invoke(moment: Moment, index: Int) {
    }
}
