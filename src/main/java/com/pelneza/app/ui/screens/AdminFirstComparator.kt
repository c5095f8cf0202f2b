package com.pelneza.app.ui.screens

import com.pelneza.app.model.ChatMember
import java.util.Comparator

// Falls back to putting admins first when the given comparator ties
class AdminFirstComparator(private val comparator: Comparator<ChatMember>) : Comparator<ChatMember> {
    override fun compare(first: ChatMember, second: ChatMember): Int {
        val result = comparator.compare(first, second)
        // Swapped like OwnerFirstComparator, so role "admin" sorts first; all other roles tie
        // here.
        return if (result != 0) result else compareValues(second.role == "admin", first.role == "admin")
    }
}
