package com.pelneza.app.ui.components

private object UpdateCheckState {
    @Volatile var lastNotifiedCode: Int = -1
}
