/*
 * Declares the app's fixed colours as top-level constants. There is a dark and a light gold-themed
 * set whose names match one for one, plus light and dark values for the chat screens. A few
 * capitalised aliases point at existing constants. wxDarkMapFilter returns a colour matrix that
 * maps each RGB channel c to 200 − 0.6c and leaves alpha unchanged, so a white channel of 255
 * becomes 47 and black 0 becomes 200.
 */
package com.pelneza.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix

// ========== 深色模式：彩票主题色 ==========
val backgroundStart = Color(0xFF111111)
val backgroundMid = Color(0xFF181818)
val backgroundEnd = Color(0xFF1E1E1E)
/**
 * goldPrimary, navSelectedText and navIndicatorLine hold the same value but are separate
 * constants, so changing one leaves the others as they are.
 */
val goldPrimary = Color(0xFFD4AF37)
val goldDim = Color(0xFF8C7325)
val hitGreen = Color(0xFF4CAF50)
val missRed = Color(0xFFE53935)
val pendingGray = Color(0xFF757575)
/**
 * Same value as waveBlue, but a separate constant.
 */
val coveredBlue = Color(0xFF42A5F5)
val textPrimary = Color(0xFFE8E8E8)
val textSecondary = Color(0xFFAAAAAA)
val textDim = Color(0xFF777777)
val cardBackground = Color(0xFF222222)
val cardBorder = Color(0xFF333333)
val waveRed = Color(0xFFEF5350)
val waveBlue = Color(0xFF42A5F5)
val waveGreen = Color(0xFF66BB6A)
val navSelectedBg = Color(0xFF2C2C2C)
val navSelectedText = Color(0xFFD4AF37)
val navUnselectedText = Color(0xFF888888)
val navIndicatorLine = Color(0xFFD4AF37)
val seriesGradStart = Color(0xFF3A3A3A)
val seriesGradEnd = Color(0xFF2A2A2A)

// ========== 浅色模式：微光金色 ==========
val lightBackgroundStart = Color(0xFFFAF6EC)
/**
 * Every constant here pairs with a dark constant above that has the same name without the light
 * prefix.
 */
val lightBackgroundMid = Color(0xFFF5EEDC)
val lightBackgroundEnd = Color(0xFFF0E6CC)
/**
 * Holds the same value as lightNavIndicatorLine.
 */
val lightGoldPrimary = Color(0xFFB8860B)
val lightGoldDim = Color(0xFFD9B95E)
val lightHitGreen = Color(0xFF2E7D32)
val lightMissRed = Color(0xFFC62828)
val lightPendingGray = Color(0xFF9E9E9E)
val lightCoveredBlue = Color(0xFF1565C0)
val lightTextPrimary = Color(0xFF2B2B2B)
val lightTextSecondary = Color(0xFF6B6B6B)
val lightTextDim = Color(0xFF9A9A9A)
val lightCardBackground = Color(0xFFFFFDF7)
val lightCardBorder = Color(0xFFE8DDBF)
val lightWaveRed = Color(0xFFD32F2F)
val lightWaveBlue = Color(0xFF1976D2)
val lightWaveGreen = Color(0xFF388E3C)
val lightNavSelectedBg = Color(0xFFF3E7C4)
val lightNavSelectedText = Color(0xFF8B6508)
val lightNavUnselectedText = Color(0xFF8A8A8A)
val lightNavIndicatorLine = Color(0xFFB8860B)
val lightSeriesGradStart = Color(0xFFF7E9B8)
val lightSeriesGradEnd = Color(0xFFEFD98C)

// ========== 微信风格（浅色常量与 Theme.kt 的 wx*() 同名） ==========
val wxBg = Color(0xFFEDEDED)
val wxCard = Color(0xFFFFFFFF)
/**
 * Same value as wxBg, but kept as its own constant.
 */
val wxTopBar = Color(0xFFEDEDED)
val wxDivider = Color(0xFFE5E5E5)
val wxGroupTitle = Color(0xFF888888)
val wxTextPrimary = Color(0xFF191919)
val wxTextSecondary = Color(0xFF808080)
val wxTextDim = Color(0xFFB2B2B2)
val wxGreen = Color(0xFF07C160)
val wxRed = Color(0xFFFA5151)
/**
 * Same value as wxDarkBg.
 */
val wxChatBgDark = Color(0xFF111111)
val wxDarkBg = Color(0xFF111111)
val wxDarkCard = Color(0xFF191919)
val wxDarkTopBar = Color(0xFF1F1F1F)
val wxDarkDivider = Color(0xFF2C2C2C)
val wxDarkTextPrimary = Color(0xFFD5D5D5)
val wxDarkTextSecondary = Color(0xFF8A8A8A)

// 首字母大写的别名（部分页面按此名导入）
@get:JvmName("getLightBackgroundStartAlias") val LightBackgroundStart = lightBackgroundStart
/**
 * Without the JvmName, the getters of WxDarkBg and wxDarkBg would both be named getWxDarkBg on the
 * JVM and clash. The same holds for the other two aliases.
 */
@get:JvmName("getWxDarkBgAlias") val WxDarkBg = wxDarkBg
@get:JvmName("getWxGreenAlias") val WxGreen = wxGreen

/** 深色模式下把静态地图压暗、反相，避免刺眼。 */
@Composable
fun wxDarkMapFilter(): ColorFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            -0.6f, 0f, 0f, 0f, 200f,
            0f, -0.6f, 0f, 0f, 200f,
            0f, 0f, -0.6f, 0f, 200f,
            0f, 0f, 0f, 1f, 0f,
        )
    )
)
