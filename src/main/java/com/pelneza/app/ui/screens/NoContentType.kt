/*
 * A content-type function that returns null for every item it is given.
 */
package com.pelneza.app.ui.screens

internal val NoContentType: (Any?) -> Any? = { null }
