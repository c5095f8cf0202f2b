package com.pelneza.app.ui.screens

import com.pelneza.app.model.ChatMember
import java.util.Comparator

// Falls back to join time (missing values sort first) when the given comparator ties
class JoinedAtThenComparator(private val comparator: Comparator<ChatMember>) : Comparator<ChatMember> {
    override fun compare(first: ChatMember, second: ChatMember): Int {
        var result = comparator.compare(first, second)
        if (result == 0) {
            val ja0 = first.joinedAt ?: ""
            val ja1 = second.joinedAt ?: ""
            // Compared as plain strings, so join times order chronologically only if they share
            // one fixed-width format.
            result = compareValues(ja0, ja1)
        }
        return result
    }
}
