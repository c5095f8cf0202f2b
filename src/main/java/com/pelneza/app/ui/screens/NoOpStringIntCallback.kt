package com.pelneza.app.ui.screens

/** 默认空回调。 */
private val NoOpStringIntCallback: (String, Int) -> Unit = { _, _ -> }
