/*
 * Defines the Material 3 look for two app variants, driver and passenger, each with a light and a
 * dark colour scheme, plus shared typography, corner shapes and a mapping from ride status strings
 * to colours. RumboTheme is the entry point. It picks one of the four private schemes from the app
 * flag and the dark-mode flag, and it builds a BrandColors set from the same two inputs. It then
 * publishes that set through LocalBrand and wraps the content in MaterialTheme. Composables read
 * MaterialTheme for the standard roles and LocalBrand for accent and gradient colours, so both
 * should come from the same RumboTheme call to stay in step.
 */
package pe.ixdetec.core.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A reader gets this default only when no RumboTheme encloses it. It sets just action and
 * onAction, so every other BrandColors field takes its constructor default. Because the local is
 * static, providing a new value recomposes the whole subtree instead of only the readers. That
 * fits a value that changes only when the theme flags change.
 */
val LocalBrand = staticCompositionLocalOf {
    BrandColors(action = RumboColors.turquoise, onAction = Color.White)
}

// ── Driver ──────────────────────────────────────────────────────────────────────────────────────
private val LightColors = lightColorScheme(
    primary = RumboColors.turquoise,
    onPrimary = Color.White,
    primaryContainer = RumboColors.turquoiseSoft,
    onPrimaryContainer = RumboColors.turquoiseDark,
    secondary = RumboColors.night,
    onSecondary = Color.White,
    secondaryContainer = RumboColors.turquoiseSoft,
    onSecondaryContainer = RumboColors.turquoiseDark,
    tertiary = RumboColors.amber,
    onTertiary = RumboColors.night,
    tertiaryContainer = RumboColors.amberSoft,
    onTertiaryContainer = RumboColors.night,
    background = RumboColors.background,
    onBackground = RumboColors.night,
    surface = RumboColors.surface,
    onSurface = RumboColors.night,
    surfaceVariant = Color(0xFFEEF1F4),
    onSurfaceVariant = RumboColors.muted,
    surfaceTint = Color.Transparent,
    error = RumboColors.cancelled,
    outline = RumboColors.divider,
    outlineVariant = RumboColors.divider,
    surfaceContainer = Color(0xFFF4F6F8),
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color(0xFFEEF1F4),
    surfaceContainerLow = Color(0xFFF8F9FB),
    surfaceContainerLowest = Color.White,
)

/**
 * Most roles in the dark driver scheme are literal colours rather than RumboColors constants.
 * surfaceTint stays transparent, as in the light scheme, so Material 3 does not tint elevated
 * surfaces with primary. surfaceContainerLowest repeats background, surfaceContainer repeats
 * surface and surfaceContainerHighest repeats surfaceVariant. When one of those base colours is
 * edited, the matching container value must change with it.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF2CCBA4),
    onPrimary = RumboColors.night,
    primaryContainer = Color(0xFF0B3D33),
    onPrimaryContainer = Color(0xFFB7F0E1),
    secondary = Color(0xFFDCE3EC),
    onSecondary = RumboColors.night,
    secondaryContainer = Color(0xFF0B3D33),
    onSecondaryContainer = Color(0xFFB7F0E1),
    tertiary = RumboColors.amber,
    onTertiary = RumboColors.night,
    tertiaryContainer = Color(0xFF4A3A10),
    onTertiaryContainer = Color(0xFFFFE3A3),
    background = Color(0xFF0B1320),
    onBackground = Color(0xFFE8EDF2),
    surface = Color(0xFF142033),
    onSurface = Color(0xFFE8EDF2),
    surfaceVariant = Color(0xFF1D2B40),
    onSurfaceVariant = Color(0xFFA5B1BF),
    surfaceTint = Color.Transparent,
    error = Color(0xFFFF6B6F),
    outline = Color(0xFF2B3A50),
    outlineVariant = Color(0xFF2B3A50),
    surfaceContainer = Color(0xFF142033),
    surfaceContainerHigh = Color(0xFF1A273B),
    surfaceContainerHighest = Color(0xFF1D2B40),
    surfaceContainerLow = Color(0xFF111B2B),
    surfaceContainerLowest = Color(0xFF0B1320),
)

// ── Passenger ───────────────────────────────────────────────────────────────────────────────────
private val PassengerLight = lightColorScheme(
    primary = RumboColors.jungleDark,
    onPrimary = Color.White,
    primaryContainer = RumboColors.jungleSoft,
    onPrimaryContainer = RumboColors.jungleDeep,
    secondary = RumboColors.ink,
    onSecondary = Color.White,
    secondaryContainer = RumboColors.jungleSoft,
    onSecondaryContainer = RumboColors.jungleDeep,
    tertiary = RumboColors.amber,
    onTertiary = RumboColors.ink,
    tertiaryContainer = RumboColors.amberSoft,
    onTertiaryContainer = RumboColors.ink,
    background = Color.White,
    onBackground = RumboColors.ink,
    surface = Color.White,
    onSurface = RumboColors.ink,
    surfaceVariant = RumboColors.field,
    onSurfaceVariant = Color(0xFF5F6670),
    surfaceTint = Color.Transparent,
    error = RumboColors.cancelled,
    outline = Color(0xFFE2E4E8),
    outlineVariant = Color(0xFFE2E4E8),
    surfaceContainer = RumboColors.field,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = RumboColors.field,
    surfaceContainerLow = Color(0xFFF8F9FA),
    surfaceContainerLowest = Color.White,
)

/**
 * The dark passenger scheme follows the same pattern as the dark driver scheme. Its container ends
 * repeat background, surface and surfaceVariant, and the tertiary and error roles are the same as
 * in the driver dark scheme. Only the primary and neutral colours set the two variants apart.
 */
private val PassengerDark = darkColorScheme(
    primary = Color(0xFF4ADE80),
    onPrimary = RumboColors.ink,
    primaryContainer = Color(0xFF123D24),
    onPrimaryContainer = Color(0xFFBBF7D0),
    secondary = Color(0xFFE6E8EB),
    onSecondary = RumboColors.ink,
    secondaryContainer = Color(0xFF123D24),
    onSecondaryContainer = Color(0xFFBBF7D0),
    tertiary = RumboColors.amber,
    onTertiary = RumboColors.ink,
    tertiaryContainer = Color(0xFF4A3A10),
    onTertiaryContainer = Color(0xFFFFE3A3),
    background = Color(0xFF0E1012),
    onBackground = Color(0xFFECEEF0),
    surface = Color(0xFF16191C),
    onSurface = Color(0xFFECEEF0),
    surfaceVariant = Color(0xFF22262B),
    onSurfaceVariant = Color(0xFFA9B0B8),
    surfaceTint = Color.Transparent,
    error = Color(0xFFFF6B6F),
    outline = Color(0xFF30353B),
    outlineVariant = Color(0xFF30353B),
    surfaceContainer = Color(0xFF16191C),
    surfaceContainerHigh = Color(0xFF1C2024),
    surfaceContainerHighest = Color(0xFF22262B),
    surfaceContainerLow = Color(0xFF131619),
    surfaceContainerLowest = Color(0xFF0E1012),
)

/**
 * Only these nine text slots are overridden, and every other slot keeps the Material 3 default.
 * All of them use the system sans-serif family. labelLarge and labelMedium leave lineHeight
 * unspecified, unlike the other slots, so their line spacing is not fixed here.
 */
private val RumboType = Typography(
    headlineLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 32.sp,
        lineHeight = 38.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 28.sp,
        lineHeight = 34.sp,
    ),
    headlineSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 26.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        lineHeight = 22.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
    ),
    labelMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Medium,
        fontSize = 13.sp,
    ),
)

/**
 * extraSmall is not passed, so it keeps the Material 3 default, while the four larger steps are
 * rounded more strongly.
 */
private val RumboShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Maps a ride status string to its pill colour; unknown statuses fall back to muted.
 */
fun statusColor(status: String): Color = when (status) {
    "searching", "offers_received" -> RumboColors.searching
    "driver_assigned" -> RumboColors.assigned
    "driver_en_route" -> RumboColors.enRoute
    "driver_arrived" -> RumboColors.arrived
    "in_progress" -> RumboColors.inProgress
    "completed" -> RumboColors.completed
    "cancelled", "expired" -> RumboColors.cancelled
    else -> RumboColors.muted
}

/**
 * Called with no arguments, the theme gives the driver variant and follows the system dark-mode
 * setting.
 */
@Composable
fun RumboTheme(
    app: RumboApp = RumboApp.DRIVER,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val isPassenger = app == RumboApp.PASSENGER
    // The order of the branches matters, because the passenger cases must be tested before the
    // bare darkTheme check. For example, PASSENGER with dark mode matches the first branch and
    // gets PassengerDark. DRIVER with dark mode fails the first two branches and gets DarkColors.
    // DRIVER in light mode reaches else and gets LightColors.
    val colors = when {
        isPassenger && darkTheme -> PassengerDark
        isPassenger -> PassengerLight
        darkTheme -> DarkColors
        else -> LightColors
    }

    // The passenger action uses fixed jungle constants rather than the chosen scheme's primary, so
    // in light mode LocalBrand.action differs from MaterialTheme primary, which is jungleDark.
    // canvas takes the scheme background in dark mode and jungleMist in light mode. No
    // sky is passed, so the passenger variant gets the BrandColors default.
    val brand = if (isPassenger) {
        BrandColors(
            action = RumboColors.jungle,
            onAction = RumboColors.ink,
            header = if (darkTheme) RumboColors.jungleNight else RumboColors.jungleDeep,
            onHeader = Color.White,
            canvas = if (darkTheme) colors.background else RumboColors.jungleMist,
        )
    } else {
        // The driver action and onAction come straight from the chosen scheme's primary pair, so
        // they follow light or dark mode with no separate constants. The sky list is fixed
        // and is the same in both modes, while header still switches with darkTheme.
        BrandColors(
            action = colors.primary,
            onAction = colors.onPrimary,
            header = if (darkTheme) RumboColors.turquoiseNight else RumboColors.turquoiseDeep,
            onHeader = Color.White,
            canvas = colors.background,
            sky = listOf(Color(0xFF073A34), Color(0xFF138A7A)),
        )
    }

    // LocalBrand is provided outside MaterialTheme, so the content sees both the brand set and the
    // Material scheme. The content lambda is passed through unchanged.
    CompositionLocalProvider(LocalBrand provides brand) {
        MaterialTheme(
            colorScheme = colors,
            shapes = RumboShapes,
            typography = RumboType,
            content = content,
        )
    }
}
