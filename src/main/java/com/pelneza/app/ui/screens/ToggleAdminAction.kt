/*
 * Click handler that asks onSetAdmin to flip a member's admin flag, passing the member's id and
 * the negated current state.
 */
package com.pelneza.app.ui.screens

import android.content.Context
import android.widget.Toast
import com.pelneza.app.model.ChatMember

internal class ToggleAdminAction(
    private val isAdminMember: Boolean,
    private val adminCount: Int,
    private val ctx: Context,
    private val onSetAdmin: (Int, Boolean) -> Unit,
    private val member: ChatMember
) : Function0<Unit> {
    override fun invoke() {
        // Only promotion is capped. With adminCount at 3 a promotion is refused with a toast, but
        // revoking still goes through.
        if (!isAdminMember && adminCount >= 3) {
            Toast.makeText(ctx, "最多可设置3个管理员", Toast.LENGTH_SHORT).show()
            return
        }
        onSetAdmin(member.id, !isAdminMember)
    }
}
