package com.pelneza.app.ui.screens

import com.journeyapps.barcodescanner.CaptureActivity

/** 竖屏扫码用的 CaptureActivity。 */
class PortraitCaptureActivity : CaptureActivity()
