package com.pelneza.app.ui.screens

import com.pelneza.app.model.ChatMember
import java.util.Comparator

// Falls back to putting admins first when the given comparator ties
class AdminFirstComparator(private val comparator: Comparator<ChatMember>) : Comparator<ChatMember> {
    override fun compare(first: ChatMember, second: ChatMember): Int {
        val r0 = comparator.compare(first, second)
        // Swapped like OwnerFirstComparator, so role "admin" sorts first; all other roles tie
        // here.
        return if (r0 != 0) r0 else compareValues(second.role == "admin", first.role == "admin")
    }
}
