/*
 * Defines a fixed dark palette, two background brushes and two easing curves, then maps the colors
 * into a Material 3 color scheme, shape set and type scale that AuraTheme hands to MaterialTheme.
 * There is only a dark scheme, with no light or dynamic variant. The colors stay public so screens
 * can use them directly as well as through MaterialTheme lookups. The private scheme, shapes and
 * typography are built once and shared by every AuraTheme call.
 */
package space.elroria.vpn.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Палитра — тёмная, синий акцент
val Bg = Color(0xFF0B1426)
/**
 * panel backs surface, surfaceContainer and surfaceContainerLow, so those three Material roles
 * render the same color.
 */
val panel = Color(0xFF0F182C)
val card = Color(0xFF162039)
val CardSoft = Color(0xFF1B2745)
val field = Color(0xFF0D1529)
val selected = Color(0xFF162A54)
/**
 * Alpha 0x14 is 20/255, about 8% white, so the line tints whatever sits under it; lineStrong uses
 * 0x24, 36/255, about 14%.
 */
val line = Color(0x14FFFFFF)
/**
 * lineStrong becomes the scheme's outline and line its outlineVariant, so Material borders draw
 * with these translucent whites.
 */
val lineStrong = Color(0x24FFFFFF)
val accent = Color(0xFF2F6BFF)
val accent2 = Color(0xFF2558D9)
val accentSoft = Color(0xFF8DB0FF)
val textMain = Color(0xFFF3F6FC)
val textMuted = Color(0xFFA3B1CF)
val textFaint = Color(0xFF7484A8)
/**
 * Only bad enters the scheme, as error; good and warn have no Material role here and reach the UI
 * only by direct reference.
 */
val good = Color(0xFF4CC38A)
val bad = Color(0xFFE06C7F)
val warn = Color(0xFFDDB15E)

// Панели/карточки — плоский цвет (без градиента)
val CardBrush = Brush.verticalGradient(listOf(card, card))

/**
 * The stops run from a lighter navy at the top, to Bg at 45% of the height, to a darker tone at
 * the bottom.
 */
val appBackground = Brush.verticalGradient(
    colorStops = arrayOf(
        0f to Color(0xFF0E1932),
        0.45f to Bg,
        1f to Color(0xFF09101E)
    )
)

// easing-кривые
val easeOut = CubicBezierEasing(0.16f, 1f, 0.30f, 1f)   // quick-out (.16,1,.3,1)
/**
 * This curve decelerates more gently than easeOut, whose second control point's y of 1 makes
 * motion start almost at full speed.
 */
val ease = CubicBezierEasing(0.22f, 0.61f, 0.36f, 1f)   // (.22,.61,.36,1)

private val scheme = darkColorScheme(
    primary = accent,
    onPrimary = Color.White,
    primaryContainer = selected,
    onPrimaryContainer = textMain,
    secondary = accent2,
    onSecondary = Color.White,
    secondaryContainer = selected,
    onSecondaryContainer = textMain,
    background = Bg,
    onBackground = textMain,
    surface = panel,
    onSurface = textMain,
    surfaceVariant = card,
    onSurfaceVariant = textMuted,
    error = bad,
    onError = Color.White,
    outline = lineStrong,
    outlineVariant = line,
    scrim = Color(0xCC050A16),
    surfaceContainer = panel,
    surfaceContainerHigh = card,
    surfaceContainerHighest = CardSoft,
    surfaceContainerLow = panel,
    surfaceContainerLowest = Bg
)

private val shapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

/**
 * labelLarge sets no color, so it takes the surrounding content color; styles not listed keep the
 * Material defaults.
 */
private val typography = Typography(
    headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp, color = textMain),
    titleLarge = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp, color = textMain),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, color = textMain),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 21.sp, color = textMain),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, color = textMuted),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, color = textMuted),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
)

@Composable
fun AuraTheme(content: @Composable () -> Unit) {
    // Composables inside content read these values through MaterialTheme.colorScheme, typography
    // and shapes.
    MaterialTheme(
        colorScheme = scheme,
        typography = typography,
        shapes = shapes,
        content = content
    )
}
