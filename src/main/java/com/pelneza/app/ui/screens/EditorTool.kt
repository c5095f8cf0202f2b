/*
 * Enumerates the image editor's tool modes, with NONE beside the four editing tools.
 */
package com.pelneza.app.ui.screens

internal enum class EditorTool { NONE, DRAW, MOSAIC, TEXT, STICKER }
