/*
 * Builds the brand-colored screen header, with an optional illustrated scene, plus helpers for
 * status-bar appearance. SceneHeader is the container: it paints the header color, layers the
 * illustration and a bottom fade, and lays the caller's column content out from the bottom up.
 * ScreenHeader fills that container with a back button, an optional trailing action, a title and a
 * subtitle. Every SceneHeader on screen registers with LightStatusBarIcons through a shared
 * module-level counter, so the status-bar icons stay light until the last header leaves
 * composition. PinnedStatusBar paints the same header color under the status bar for screens
 * without a header.
 */
package pe.ixdetec.core.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import pe.ixdetec.core.ui.R
import pe.ixdetec.core.ui.illustration.SceneIllustration
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.theme.LocalBrand

/**
 * Header block painted in the brand header color, optionally with an
 * illustrated scene behind it, light status-bar icons over it and depth
 * through a gradient fade from the art into the header color.
 *
 * Building blocks: [SceneHeader] (the container) and [ScreenHeader]
 * (the full header-mode composition). For a bespoke header use the
 * container form so the status-bar icons and height stay consistent.
 */
@Composable
fun SceneHeader(
    scene: Scene?,
    modifier: Modifier = Modifier,
    height: Dp = 240.dp,
    /**
     * Height of the illustration BAND only. The header stays [height]
     * tall; the art is pinned to the top of the header and capped here.
     * Null = fill the header.
     */
    sceneHeight: Dp? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val brand = LocalBrand.current
    // Runs on every SceneHeader composition, so each header on screen adds one to the shared
    // counter, and its disposal removes one.
    LightStatusBarIcons()
    // The fixed height applies only in art mode; without a scene the box wraps its column content,
    // so the height and sceneHeight values have no effect.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(if (scene != null) Modifier.height(height) else Modifier)
            .background(brand.header),
    ) {
        if (scene != null) {
            // Without sceneHeight the art fills the whole header box;
            // with it the art is a fixed band at the top of the header.
            val sceneMod =
                if (sceneHeight != null) Modifier.fillMaxWidth().height(sceneHeight)
                else Modifier.matchParentSize()
            SceneIllustration(
                scene = scene,
                modifier = sceneMod,
                fallbackSky = brand.header,
                fallbackGround = brand.sky,
            )
            // The fade covers the whole header box, not just the art band. With ScreenHeader's
            // 250.dp height, it is transparent down to 0.55 × 250 = 137.5.dp, then ramps to 90%
            // header color at the bottom edge.
            val lowerFade = brand.header
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0.55f to Color.Transparent,
                            1f to lowerFade.copy(alpha = 0.9f),
                        ),
                    ),
            )
        }

        // Providing onHeader as the content color lets Text and Icon in the caller's content pick
        // it up without setting a color each time.
        CompositionLocalProvider(LocalContentColor provides brand.onHeader) {
            // Content is anchored to the bottom of the header in both modes;
            // art mode fills the header, solid mode only wraps its content.
            Column(
                modifier = Modifier
                    .then(
                        if (scene != null) Modifier.fillMaxSize() else Modifier.fillMaxWidth(),
                    )
                    .statusBarsPadding()
                    .padding(
                        start = 20.dp,
                        end = 20.dp,
                        top = 8.dp,
                        // Art mode keeps a slightly larger gap under the title.
                        bottom = if (scene != null) 22.dp else 20.dp,
                    ),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}

/**
 * Canonical header stack for a header-mode screen: icon back button
 * (+ optional trailing action) → flexible space in art mode, a fixed
 * gap in solid mode → large title → subtitle. Everything pins to the
 * LEFT edge, matching the base header.
 */
@Composable
fun ScreenHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    /** Optional illustrated hero painted behind the header block. */
    scene: Scene? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // These sizes take effect only when a scene is passed: the art gets a 175.dp band, and the
    // last 75.dp of the 250.dp header is plain header color under the fade.
    SceneHeader(
        scene = scene,
        modifier = modifier,
        height = 250.dp,
        sceneHeight = 175.dp,
    ) {
        // The weighted spacer pushes the trailing action to the right edge; when trailing is null,
        // the row holds only the back button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            HeaderIconButton(onClick = onBack)
            Spacer(Modifier.weight(1f))
            trailing?.invoke()
        }
        if (scene != null) {
            // Art mode: push the title down over the illustration.
            Spacer(Modifier.weight(1f))
        } else {
            // In solid mode the column wraps its content, so a fixed gap separates the button row
            // from the title instead of a weighted spacer.
            Spacer(Modifier.height(12.dp))
        }
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
        )
        if (subtitle != null) {
            Spacer(Modifier.height(4.dp))
            // The subtitle keeps the header content color but at 88% alpha, which sets it back
            // slightly from the title.
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = LocalBrand.current.onHeader.copy(alpha = 0.88f),
            )
        }
    }
}

/** Back-arrow button over the scene — frosted with the header color so it
 *  reads on both the bright sky and the dark ground of any illustration. */
@Composable
private fun HeaderIconButton(onClick: () -> Unit) {
    val brand = LocalBrand.current
    // A 44.dp circle at 70% header alpha gives the arrow a backing that stays visible over any
    // part of the illustration.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(44.dp),
        shape = CircleShape,
        color = brand.header.copy(alpha = 0.7f),
        contentColor = brand.onHeader,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = stringResource(id = R.string.core_ui_back),
            )
        }
    }
}

/** Number of headers currently on screen; the last one to leave restores the icons. */
private var headersOnScreen = 0

/**
 * Forces light status-bar icons while any header is on screen. When the
 * last header leaves, the icons go back to the system theme's default.
 */
@Composable
fun LightStatusBarIcons() {
    val view = LocalView.current
    // Read during composition and captured by the effect, so dispose restores the theme that was
    // current when the effect started.
    val darkTheme = isSystemInDarkTheme()
    // Previews have no Activity window to change, so the effect is skipped entirely and the
    // counter is not touched.
    if (view.isInEditMode) return
    // Keyed on the view, so recompositions of the same header do not increment the counter again.
    DisposableEffect(view) {
        val window = view.context.findActivity()?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // Counts the header even when no window or controller is found, so the increments and
        // decrements stay paired.
        headersOnScreen++
        controller?.isAppearanceLightStatusBars = false
        // With two headers on screen, the first dispose takes the count from 2 to 1 and changes
        // nothing; the second takes it to 0 and restores the icons.
        onDispose {
            headersOnScreen--
            if (headersOnScreen == 0) {
                // Dark icons for a light theme (true) and light icons for a dark theme (false).
                controller?.isAppearanceLightStatusBars = !darkTheme
            }
        }
    }
}

/**
 * Walks down the ContextWrapper chain through baseContext until it reaches an Activity, and
 * returns null if the chain ends without one.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Paints the brand header color under the status-bar strip (the top
 * safe-area inset) of a NON-header screen, drawn over [content].
 *
 * Pass [enabled]=false to leave the strip out.
 */
@Composable
fun PinnedStatusBar(
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // The content is emitted first, so the strip declared after it draws on top.
        content()
        if (enabled) {
            val brand = LocalBrand.current
            // windowInsetsTopHeight sizes the strip to the status-bar inset, so it takes no space
            // when there is no status bar.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .windowInsetsTopHeight(WindowInsets.statusBars)
                    .background(brand.header),
            )
        }
    }
}
