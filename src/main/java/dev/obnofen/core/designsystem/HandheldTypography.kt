/*
 * Defines the Material 3 type scale used by handheld screens, with every style built through one
 * helper. All styles share the system sans-serif family and differ only in size, line height and
 * weight. Screens read these through the Typography passed to the Material theme.
 */
package dev.obnofen.core.designsystem

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** System sans-serif family shared by every handheld text style. */
private val HandheldFontFamily: GenericFontFamily = FontFamily.SansSerif

/**
 * Weight defaults to Normal, which the three body styles rely on by omitting it.
 */
private fun handheldTextStyle(
    fontSize: TextUnit,
    lineHeight: TextUnit,
    weight: FontWeight = FontWeight.Normal,
): TextStyle = TextStyle(
    fontFamily = HandheldFontFamily,
    fontWeight = weight,
    fontSize = fontSize,
    lineHeight = lineHeight,
)

/**
 * Line heights run about 1.2 to 1.4 times the font size; for example, bodyLarge is 15 sp text on
 * 21 sp lines. displaySmall and headlineLarge are identical, at 25/31 sp bold.
 */
val HandheldTypography = Typography(
    displayLarge = handheldTextStyle(32.sp, 38.sp, FontWeight.Bold),
    displayMedium = handheldTextStyle(28.sp, 34.sp, FontWeight.Bold),
    displaySmall = handheldTextStyle(25.sp, 31.sp, FontWeight.Bold),
    headlineLarge = handheldTextStyle(25.sp, 31.sp, FontWeight.Bold),
    headlineMedium = handheldTextStyle(20.sp, 25.sp, FontWeight.SemiBold),
    headlineSmall = handheldTextStyle(18.sp, 23.sp, FontWeight.SemiBold),
    titleLarge = handheldTextStyle(17.sp, 22.sp, FontWeight.SemiBold),
    titleMedium = handheldTextStyle(15.sp, 20.sp, FontWeight.SemiBold),
    titleSmall = handheldTextStyle(14.sp, 18.sp, FontWeight.SemiBold),
    bodyLarge = handheldTextStyle(15.sp, 21.sp),
    bodyMedium = handheldTextStyle(14.sp, 19.sp),
    bodySmall = handheldTextStyle(12.sp, 17.sp),
    labelLarge = handheldTextStyle(13.sp, 18.sp, FontWeight.SemiBold),
    labelMedium = handheldTextStyle(12.sp, 16.sp, FontWeight.Medium),
    labelSmall = handheldTextStyle(10.sp, 14.sp, FontWeight.Medium),
)
