package com.pelneza.app.ui.screens

import com.pelneza.app.model.ChatMember
import java.util.Comparator

// Orders the group owner before everyone else
class OwnerFirstComparator(private val ownerId: Int) : Comparator<ChatMember> {
    /**
     * Arguments are swapped because false sorts before true, so the owner comes first.
     */
    override fun compare(first: ChatMember, second: ChatMember): Int = compareValues(second.id == ownerId, first.id == ownerId)

}
