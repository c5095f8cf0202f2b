/*
 * Holds the theme mode string in a StateFlow and stores it in a private SharedPreferences file.
 * init loads the stored mode into the flow. setThemeMode initialises first if needed, then writes
 * the file and then the flow, so collectors see the change at once.
 */
package com.pelneza.app.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 主题模式：system / light / dark，持久化在 SharedPreferences。 */
object ThemeManager {
    private const val PREFS = "theme_prefs"
    private const val KEY_MODE = "theme_mode"

    private var prefs: SharedPreferences? = null
    /**
     * Reads as system until init loads the stored value.
     */
    private val _themeMode = MutableStateFlow("system")
    val themeMode: StateFlow<String> = _themeMode

    fun init(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        _themeMode.value = p.getString(KEY_MODE, "system") ?: "system"
    }

    fun setThemeMode(context: Context, mode: String) {
        if (prefs == null) init(context)
        prefs?.edit()?.putString(KEY_MODE, mode)?.apply()
        // The mode is not checked, so any string is stored and emitted. StateFlow skips equal
        // values, so repeating the current mode notifies no collector.
        _themeMode.value = mode
    }
}
