package com.pelneza.app.ui.screens

import com.pelneza.app.model.Moment

/**
 * Singleton that ignores both the moment and the comment id; nothing happens.
 */
internal object MomentCardNoOp5 : (Moment, Int) -> Unit {
    override fun invoke(moment: Moment, cid: Int) {
    }
}
