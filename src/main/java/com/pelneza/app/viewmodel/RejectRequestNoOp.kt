/*
 * A function object that does nothing when invoked, usable as an onDone callback.
 */
package com.pelneza.app.viewmodel

// 拒绝好友申请的默认完成回调，不做任何事。
class RejectRequestNoOp : () -> Unit {
    override fun invoke() {
    }
}
