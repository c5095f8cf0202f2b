/*
 * Picks the color set that matches the active theme mode for Compose UI code. isInDarkTheme reads
 * the mode from ThemeManager.themeMode, and every themed and wx function calls it and returns
 * either the dark value or the light value of one color pair. Because each call collects the mode
 * flow as state, any composable that uses these colors recomposes when the mode changes. The pairs
 * themselves are values declared elsewhere in this package, except for a few wx colors given as
 * inline literals.
 */
package com.pelneza.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * 分层主题色工具 - 根据深色/浅色模式自动返回对应颜色
 */
@Composable
fun isInDarkTheme(): Boolean {
    // collectAsState ties the result to the flow, so a later change of themeMode re-runs this
    // function and every composable that called it.
    val mode by ThemeManager.themeMode.collectAsState()
    return when (mode) {
        "dark" -> true
        "light" -> false
        else -> { // 跟随系统
            // Any mode string other than "dark" or "light", including an empty one, falls through
            // to here and follows the system setting.
            val context = LocalContext.current
            // The night bits are masked out of uiMode and compared with UI_MODE_NIGHT_YES, so a
            // configuration reporting night yes gives true and any other night value gives false.
            val configuration = context.resources.configuration
            (configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
    }
}

// 背景渐变
@Composable fun themedBackgroundStart(): Color = if (isInDarkTheme()) backgroundStart else lightBackgroundStart
/**
 * Each accessor calls isInDarkTheme itself, so each color read in a composable sets up its own
 * state subscription to the mode.
 */
@Composable fun themedBackgroundMid(): Color = if (isInDarkTheme()) backgroundMid else lightBackgroundMid
@Composable fun themedBackgroundEnd(): Color = if (isInDarkTheme()) backgroundEnd else lightBackgroundEnd
// 主色调
@Composable fun themedGoldPrimary(): Color = if (isInDarkTheme()) goldPrimary else lightGoldPrimary
@Composable fun themedGoldDim(): Color = if (isInDarkTheme()) goldDim else lightGoldDim
// 状态色
@Composable fun themedHitGreen(): Color = if (isInDarkTheme()) hitGreen else lightHitGreen
@Composable fun themedMissRed(): Color = if (isInDarkTheme()) missRed else lightMissRed
@Composable fun themedPendingGray(): Color = if (isInDarkTheme()) pendingGray else lightPendingGray
@Composable fun themedCoveredBlue(): Color = if (isInDarkTheme()) coveredBlue else lightCoveredBlue
// 文字
@Composable fun themedTextPrimary(): Color = if (isInDarkTheme()) textPrimary else lightTextPrimary
@Composable fun themedTextSecondary(): Color = if (isInDarkTheme()) textSecondary else lightTextSecondary
@Composable fun themedTextDim(): Color = if (isInDarkTheme()) textDim else lightTextDim
// 卡片
@Composable fun themedCardBackground(): Color = if (isInDarkTheme()) cardBackground else lightCardBackground
@Composable fun themedCardBorder(): Color = if (isInDarkTheme()) cardBorder else lightCardBorder
// 波色
@Composable fun themedWaveRed(): Color = if (isInDarkTheme()) waveRed else lightWaveRed
@Composable fun themedWaveBlue(): Color = if (isInDarkTheme()) waveBlue else lightWaveBlue
@Composable fun themedWaveGreen(): Color = if (isInDarkTheme()) waveGreen else lightWaveGreen
// 导航
@Composable fun themedNavSelectedBg(): Color = if (isInDarkTheme()) navSelectedBg else lightNavSelectedBg
@Composable fun themedNavSelectedText(): Color = if (isInDarkTheme()) navSelectedText else lightNavSelectedText
@Composable fun themedNavUnselectedText(): Color = if (isInDarkTheme()) navUnselectedText else lightNavUnselectedText
@Composable fun themedNavIndicatorLine(): Color = if (isInDarkTheme()) navIndicatorLine else lightNavIndicatorLine
// 系列按钮
@Composable fun themedSeriesGradStart(): Color = if (isInDarkTheme()) seriesGradStart else lightSeriesGradStart
@Composable fun themedSeriesGradEnd(): Color = if (isInDarkTheme()) seriesGradEnd else lightSeriesGradEnd
// 生肖（根据当前主题模式）
@Composable fun themedZodiacColor(): Color = if (isInDarkTheme()) textPrimary else lightTextPrimary

/**
 * The gradient runs only from the start color to the mid color, top to bottom; themedBackgroundEnd
 * is not part of it.
 */
@Composable
fun themedBackgroundBrush(): Brush = Brush.verticalGradient(
    colors = listOf(themedBackgroundStart(), themedBackgroundMid())
)

// ========== 微信风格 UI 颜色（自动适配深色/浅色） ==========
@Composable fun wxBg(): Color = if (isInDarkTheme()) wxDarkBg else wxBg
/**
 * A bare name such as wxCard in the light branch refers to the color value with that name, not to
 * this function, so these accessors do not call themselves.
 */
@Composable fun wxCard(): Color = if (isInDarkTheme()) wxDarkCard else wxCard
@Composable fun wxTopBar(): Color = if (isInDarkTheme()) wxDarkTopBar else wxTopBar
@Composable fun wxDivider(): Color = if (isInDarkTheme()) wxDarkDivider else wxDivider
/**
 * In dark mode the group title, secondary text and dim text all return the same
 * wxDarkTextSecondary value, so they look the same there.
 */
@Composable fun wxGroupTitle(): Color = if (isInDarkTheme()) wxDarkTextSecondary else wxGroupTitle
@Composable fun wxTextPrimary(): Color = if (isInDarkTheme()) wxDarkTextPrimary else wxTextPrimary
@Composable fun wxTextSecondary(): Color = if (isInDarkTheme()) wxDarkTextSecondary else wxTextSecondary
@Composable fun wxTextDim(): Color = if (isInDarkTheme()) wxDarkTextSecondary else wxTextDim
/**
 * These accessors compare inline color literals directly instead of named pairs.
 */
@Composable fun wxArrow(): Color = if (isInDarkTheme()) Color(0xFF5A5A5A) else Color(0xFFC7C7CC)
@Composable fun wxTrack(): Color = if (isInDarkTheme()) Color(0xFF3A3A3A) else Color(0xFFE0E0E0)
@Composable fun wxChipBg(): Color = if (isInDarkTheme()) Color(0xFF2A2A2A) else Color(0xFFF2F2F2)
@Composable fun wxSwitchTrackOff(): Color = if (isInDarkTheme()) Color(0xFF3A3A3A) else Color(0xFFBDBDBD)
/** 白色卡片背景（深色模式用深色卡片） */
@Composable fun wxCardSolid(): Color = if (isInDarkTheme()) wxDarkCard else Color.White
