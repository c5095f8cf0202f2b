package com.pelneza.app.ui.screens

import android.graphics.Bitmap

object MomentMapCache {
    // Access-ordered map acting as an LRU cache of at most 60 bitmaps
    private val map = object : LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean {
            return size > 60
        }
    }
    /**
     * Reads also lock, because with access ordering each get moves the entry to the end.
     */
    fun get(k: String): Bitmap? = synchronized(map) { map[k] }
    fun put(k: String, b: Bitmap) { synchronized(map) { map[k] = b } }
}
