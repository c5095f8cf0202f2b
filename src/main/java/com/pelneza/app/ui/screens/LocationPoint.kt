package com.pelneza.app.ui.screens

/** 一个地点：名称 + 地址 + 坐标。 */
data class LocationPoint(
    val lat: Double,
    val lng: Double,
    val name: String,
    val address: String,
)
