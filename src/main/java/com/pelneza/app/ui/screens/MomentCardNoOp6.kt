/*
 * Singleton two-argument callback that takes a moment and a MomentComment and ignores both.
 */
package com.pelneza.app.ui.screens

import com.pelneza.app.model.Moment
import com.pelneza.app.model.MomentComment

internal object MomentCardNoOp6 : (Moment, MomentComment) -> Unit {
    override fun invoke(moment: Moment, comment: MomentComment) {
    }
}
