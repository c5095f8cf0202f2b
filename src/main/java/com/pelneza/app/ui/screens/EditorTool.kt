package com.pelneza.app.ui.screens

/**
 * NONE is the state with no editor tool selected.
 */
private enum class EditorTool { NONE, DRAW, MOSAIC, TEXT, STICKER }
