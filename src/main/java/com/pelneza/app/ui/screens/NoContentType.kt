package com.pelneza.app.ui.screens

/**
 * Returns null for every item, so all rows share one content type.
 */
private val NoContentType: (Any?) -> Any? = { null }
