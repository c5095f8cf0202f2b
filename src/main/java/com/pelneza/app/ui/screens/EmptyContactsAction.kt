/*
 * Holds one shared lambda that does nothing when called.
 */
package com.pelneza.app.ui.screens

internal val EmptyContactsAction: () -> Unit = {}
