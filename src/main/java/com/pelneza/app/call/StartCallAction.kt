/*
 * Captures call arguments at construction and passes them unchanged to GroupCallManager.startCall
 * when invoked.
 */
package com.pelneza.app.call

class StartCallAction(
    private val gid: Int,
    private val gName: String,
    private val mode: String,
    private val targetUids: List<Int>,
    private val isVideo: Boolean
) : () -> Unit {
    override fun invoke() {
        GroupCallManager.startCall(gid, gName, mode, targetUids, isVideo)
    }
}
