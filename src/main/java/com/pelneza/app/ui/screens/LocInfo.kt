package com.pelneza.app.ui.screens

/** 位置信息：坐标 + 名称 + 地址 */
internal data class LocInfo(val lat: Double, val lng: Double, val name: String, val address: String)
