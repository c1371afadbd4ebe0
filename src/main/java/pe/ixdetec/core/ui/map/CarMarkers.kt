/*
 * Builds top-down vehicle icons for a Google Map by painting onto a bitmap with Canvas. descriptor
 * maps a category string to one of four kinds. The first time a kind is requested, it has draw
 * size a bitmap in dp times screen density and hand it to car, motokar or moto. Each of these
 * paints shadow, tires, gradient body and details from back to front, so later shapes cover
 * earlier ones. The resulting descriptor is stored per kind, and every later call returns it
 * without redrawing.
 */
package pe.ixdetec.core.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/**
 * Marcadores de vehículos del mapa dibujados con Canvas en vista cenital:
 * carrocería volumétrica con sombra, techo con reflejo, luces y cartel.
 * Se cachean por [Kind].
 */
object CarMarkers {

    private enum class Kind { CAR, XL, MOTOKAR, MOTO }

    /**
     * Keyed only by kind, so the density of whichever context first requests a kind stays in that
     * icon for the life of the object.
     */
    private val cache = mutableMapOf<Kind, BitmapDescriptor>()

    /**
     * Matching is exact and case-sensitive: null, unknown or differently cased strings all become
     * CAR, and "motokar" and "bajaj" share one icon.
     */
    private fun kindOf(category: String?): Kind = when (category) {
        "motokar" -> Kind.MOTOKAR
        "bajaj" -> Kind.MOTOKAR
        "xl", "cargo" -> Kind.XL
        "moto" -> Kind.MOTO
        else -> Kind.CAR
    }

    fun descriptor(context: Context, category: String?): BitmapDescriptor {
        val kind = kindOf(category)
        // The lambda runs only when the kind is absent; for example, "xl" followed by "cargo"
        // draws once and the second call reuses the bitmap.
        return cache.getOrPut(kind) {
            val d = context.resources.displayMetrics.density
            BitmapDescriptorFactory.fromBitmap(draw(kind, d))
        }
    }

    // ---- dibujo ----

    private const val GREEN_DARK = 0xFF15803D.toInt()
    private const val GREEN = 0xFF22C55E.toInt()
    private const val GREEN_LIGHT = 0xFF5EEA94.toInt()
    private const val AMBER = 0xFFFBBF24.toInt()
    private const val RED = 0xFFF87171.toInt()
    private const val INK = 0xFF111418.toInt()
    private const val GLASS = 0xFFE6FFF1.toInt()
    private const val GLASS_DEEP = 0xFF4B7F62.toInt()

    private fun draw(kind: Kind, d: Float): Bitmap {
        // Sizes are in dp. CAR at density 2.0 gives a 60 by 108 px bitmap. toInt truncates, so 30
        // dp at density 1.33 gives 39.9, which becomes 39 px.
        val (wDp, hDp) = when (kind) {
            Kind.CAR -> 30f to 54f
            Kind.XL -> 32f to 62f
            Kind.MOTOKAR -> 30f to 46f
            Kind.MOTO -> 22f to 42f
        }
        // ARGB_8888 keeps alpha, so pixels outside the drawn shapes stay transparent over the map.
        val bmp = Bitmap.createBitmap((wDp * d).toInt(), (hDp * d).toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        when (kind) {
            Kind.CAR, Kind.XL -> car(c, d, xl = kind == Kind.XL)
            Kind.MOTOKAR -> motokar(c, d)
            Kind.MOTO -> moto(c, d)
        }
        return bmp
    }

    /**
     * Each call returns a new Paint, so later apply changes such as mask filter or stroke width
     * never reach other shapes.
     */
    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    private fun shaded(shader: Shader) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }

    /**
     * Paints a blurred copy of the rect shifted 1.5 dp right and 2.5 dp down. It must run before
     * the shape it sits under, and its 3 dp blur spreads past the rect.
     */
    private fun shadow(c: Canvas, r: RectF, radius: Float, d: Float) {
        val p = fill(0x66000000).apply {
            maskFilter = BlurMaskFilter(3f * d, BlurMaskFilter.Blur.NORMAL)
        }
        val s = RectF(r.left + 1.5f * d, r.top + 2.5f * d, r.right + 1.5f * d, r.bottom + 2.5f * d)
        c.drawRoundRect(s, radius, radius, p)
    }

    /** Carro/XL: carrocería con vidrios y techo con reflejo. */
    private fun car(c: Canvas, d: Float, xl: Boolean) {
        val w = c.width.toFloat()
        val h = c.height.toFloat()
        // The body is inset 4 dp at the sides and bottom and 3 dp at the top, leaving room for
        // tires, mirrors and shadow that reach outside it.
        val body = RectF(4f * d, 3f * d, w - 4f * d, h - 4f * d)
        val r = 8f * d
        shadow(c, body, r, d)
        // llantas
        val tire = fill(INK)
        // Tire rows sit 17% of the full height below the body top and 20% above its bottom. Each
        // tire is 9 dp tall and extends 1.8 dp outside the body edge and 3 dp inside. They are
        // drawn before the body, so it hides the inner part.
        for (wy in listOf(body.top + h * 0.17f, body.bottom - h * 0.20f)) {
            c.drawRoundRect(RectF(body.left - 1.8f * d, wy, body.left + 3f * d, wy + 9f * d), 2f * d, 2f * d, tire)
            c.drawRoundRect(RectF(body.right - 3f * d, wy, body.right + 1.8f * d, wy + 9f * d), 2f * d, 2f * d, tire)
        }
        // carrocería (degradé = relieve volumétrico)
        c.drawRoundRect(
            body, r, r, shaded(
                LinearGradient(
                    body.left, 0f, body.right, 0f,
                    intArrayOf(GREEN_DARK, GREEN_LIGHT, GREEN_LIGHT, GREEN_DARK),
                    floatArrayOf(0f, 0.35f, 0.65f, 1f), Shader.TileMode.CLAMP
                )
            )
        )
        // espejos
        val mirrorY = body.top + h * 0.30f
        // Mirrors are drawn after the body and stick out 2.5 dp beyond each side at 30% of the
        // height.
        c.drawRoundRect(RectF(body.left - 2.5f * d, mirrorY, body.left + 1f * d, mirrorY + 3f * d), 1.5f * d, 1.5f * d, fill(GREEN_DARK))
        c.drawRoundRect(RectF(body.right - 1f * d, mirrorY, body.right + 2.5f * d, mirrorY + 3f * d), 1.5f * d, 1.5f * d, fill(GREEN_DARK))
        // parabrisas
        val ws = Path().apply {
            // The trapezoid's wide edge lies at 33% of the height, the same line where the roof
            // starts, so the glass meets the roof. It narrows toward the front at 20%.
            moveTo(body.left + 4f * d, body.top + h * 0.33f)
            lineTo(body.right - 4f * d, body.top + h * 0.33f)
            lineTo(body.right - 6.5f * d, body.top + h * 0.20f)
            lineTo(body.left + 6.5f * d, body.top + h * 0.20f)
            close()
        }
        // The vertical gradient spans exactly the windshield's height, so both glass colours
        // appear in full.
        c.drawPath(ws, shaded(LinearGradient(0f, body.top + h * 0.20f, 0f, body.top + h * 0.33f, GLASS, GLASS_DEEP, Shader.TileMode.CLAMP)))
        // luneta
        val rw = Path().apply {
            // The rear window mirrors the windshield: its wide edge is on the roof's bottom line
            // and it narrows toward the back at 10% of the height from the bottom.
            moveTo(body.left + 4.5f * d, body.bottom - h * 0.20f)
            lineTo(body.right - 4.5f * d, body.bottom - h * 0.20f)
            lineTo(body.right - 6.5f * d, body.bottom - h * 0.10f)
            lineTo(body.left + 6.5f * d, body.bottom - h * 0.10f)
            close()
        }
        // The gradient runs on to body.bottom, past the shape, so the window shows only the upper
        // part of the colour range.
        c.drawPath(rw, shaded(LinearGradient(0f, body.bottom - h * 0.20f, 0f, body.bottom, GLASS_DEEP, GLASS, Shader.TileMode.CLAMP)))
        // techo con reflejo
        val roof = RectF(body.left + 4f * d, body.top + h * 0.33f, body.right - 4f * d, body.bottom - h * 0.20f)
        c.drawRoundRect(roof, 4f * d, 4f * d, shaded(LinearGradient(roof.left, roof.top, roof.right, roof.bottom, GREEN_LIGHT, GREEN, Shader.TileMode.CLAMP)))
        // A semi-transparent highlight strip, 2.5 dp wide, runs along the roof's left edge and is
        // inset 2 dp at the top and bottom.
        c.drawRoundRect(RectF(roof.left + 2f * d, roof.top + 2f * d, roof.left + 4.5f * d, roof.bottom - 2f * d), 1.5f * d, 1.5f * d, fill(0x55FFFFFF))
        if (xl) {
            // las XL llevan una línea a lo largo del techo
            c.drawLine(roof.left + 2f * d, roof.centerY(), roof.right - 2f * d, roof.centerY(), fill(0x3315803D).apply { strokeWidth = 1.5f * d })
        }
        // cartel / logo
        val sign = RectF(w / 2f - 6f * d, roof.centerY() - 2.5f * d, w / 2f + 6f * d, roof.centerY() + 2.5f * d)
        // This is the sign's shadow: an unblurred copy offset 0.6 dp right and 1.2 dp down, drawn
        // first so the sign sits on it.
        c.drawRoundRect(RectF(sign.left + 0.6f * d, sign.top + 1.2f * d, sign.right + 0.6f * d, sign.bottom + 1.2f * d), 2f * d, 2f * d, fill(0x55000000))
        c.drawRoundRect(sign, 2f * d, 2f * d, shaded(LinearGradient(0f, sign.top, 0f, sign.bottom, 0xFFFDE68A.toInt(), AMBER, Shader.TileMode.CLAMP)))
        // luces
        c.drawRoundRect(RectF(body.left + 2f * d, body.top + 1.5f * d, body.left + 7f * d, body.top + 4f * d), 1.5f * d, 1.5f * d, fill(0xFFFDE047.toInt()))
        c.drawRoundRect(RectF(body.right - 7f * d, body.top + 1.5f * d, body.right - 2f * d, body.top + 4f * d), 1.5f * d, 1.5f * d, fill(0xFFFDE047.toInt()))
        c.drawRoundRect(RectF(body.left + 2f * d, body.bottom - 4f * d, body.left + 7f * d, body.bottom - 1.5f * d), 1.5f * d, 1.5f * d, fill(RED))
        c.drawRoundRect(RectF(body.right - 7f * d, body.bottom - 4f * d, body.right - 2f * d, body.bottom - 1.5f * d), 1.5f * d, 1.5f * d, fill(RED))
    }

    /** Motokar: casco verde con toldo ámbar. */
    private fun motokar(c: Canvas, d: Float) {
        val w = c.width.toFloat()
        val h = c.height.toFloat()
        val tire = fill(INK)
        // llantas (una adelante, dos atrás)
        c.drawRoundRect(RectF(w / 2f - 2f * d, 1f * d, w / 2f + 2f * d, 9f * d), 2f * d, 2f * d, tire)
        c.drawRoundRect(RectF(2f * d, h - 15f * d, 6f * d, h - 5f * d), 2f * d, 2f * d, tire)
        c.drawRoundRect(RectF(w - 6f * d, h - 15f * d, w - 2f * d, h - 5f * d), 2f * d, 2f * d, tire)
        // pontón volumétrico
        val hull = Path().apply {
            // The hull starts as a 10 dp nose at the top, widens to the full width minus 4 dp at
            // 42% of the height, then runs straight down.
            moveTo(w / 2f - 5f * d, 5f * d)
            lineTo(w / 2f + 5f * d, 5f * d)
            lineTo(w - 4f * d, h * 0.42f)
            lineTo(w - 4f * d, h - 4f * d)
            lineTo(4f * d, h - 4f * d)
            lineTo(4f * d, h * 0.42f)
            close()
        }
        val shadowPaint = fill(0x66000000).apply { maskFilter = BlurMaskFilter(3f * d, BlurMaskFilter.Blur.NORMAL) }
        // The hull is a Path, so shadow cannot take it. The canvas is shifted to offset the shadow
        // instead, and restore must follow so later shapes are not shifted.
        c.save()
        c.translate(1.5f * d, 2.5f * d)
        c.drawPath(hull, shadowPaint)
        c.restore()
        // With null positions, the three colours are spread evenly across the width.
        c.drawPath(
            hull,
            shaded(
                LinearGradient(
                    0f, 0f, w, 0f,
                    intArrayOf(GREEN_DARK, GREEN_LIGHT, GREEN_DARK), null, Shader.TileMode.CLAMP
                )
            )
        )
        // toldo + reflejo
        val cockpit = RectF(5f * d, h * 0.36f, w - 5f * d, h - 6f * d)
        c.drawRoundRect(cockpit, 5f * d, 5f * d, shaded(LinearGradient(0f, cockpit.top, 0f, cockpit.bottom, 0xFFFDE68A.toInt(), AMBER, Shader.TileMode.CLAMP)))
        c.drawRoundRect(RectF(cockpit.left + 2f * d, cockpit.top + 2f * d, cockpit.right - 2f * d, cockpit.top + 5f * d), 2f * d, 2f * d, fill(0x66FFFFFF))
        // parabrisas
        c.drawRoundRect(RectF(w / 2f - 6f * d, h * 0.27f, w / 2f + 6f * d, h * 0.35f), 2f * d, 2f * d, shaded(LinearGradient(0f, h * 0.27f, 0f, h * 0.35f, GLASS, GLASS_DEEP, Shader.TileMode.CLAMP)))
        // luz frontal
        c.drawCircle(w / 2f, 6.5f * d, 1.8f * d, fill(0xFFFDE047.toInt()))
    }

    /** Moto: chasis con sombra y brillo lateral, caja trasera ámbar y motor central. */
    private fun moto(c: Canvas, d: Float) {
        val w = c.width.toFloat()
        val h = c.height.toFloat()
        val tire = fill(INK)
        // llantas
        c.drawRoundRect(RectF(w / 2f - 2.5f * d, 1f * d, w / 2f + 2.5f * d, 11f * d), 2.5f * d, 2.5f * d, tire)
        c.drawRoundRect(RectF(w / 2f - 2.8f * d, h - 12f * d, w / 2f + 2.8f * d, h - 1f * d), 2.5f * d, 2.5f * d, tire)
        // manubrio
        c.drawRoundRect(RectF(2f * d, 11f * d, w - 2f * d, 13.5f * d), 1.2f * d, 1.2f * d, fill(0xFF374151.toInt()))
        // chasis/tanque con sombra y brillo lateral
        val tank = RectF(w / 2f - 5f * d, 8f * d, w / 2f + 5f * d, h - 9f * d)
        // The tank runs from 8 dp to 9 dp above the bottom. On a 42 dp MOTO that is 25 dp long,
        // and the rear box at 24 to 36 dp is drawn over its tail.
        shadow(c, tank, 5f * d, d)
        c.drawRoundRect(tank, 5f * d, 5f * d, shaded(LinearGradient(tank.left, 0f, tank.right, 0f, intArrayOf(GREEN_DARK, GREEN_LIGHT, GREEN_DARK), null, Shader.TileMode.CLAMP)))
        // caja trasera
        val seat = RectF(w / 2f - 7f * d, h - 18f * d, w / 2f + 7f * d, h - 6f * d)
        c.drawRoundRect(seat, 2.5f * d, 2.5f * d, shaded(LinearGradient(0f, seat.top, 0f, seat.bottom, 0xFFFDE68A.toInt(), AMBER, Shader.TileMode.CLAMP)))
        // motor central con brillo
        c.drawCircle(w / 2f, h * 0.42f, 5.5f * d, shaded(RadialGradient(w / 2f - 1.5f * d, h * 0.42f - 1.5f * d, 6f * d, 0xFF6B7280.toInt(), INK, Shader.TileMode.CLAMP)))
        // The highlight is offset up and left, like the radial gradient's centre, so both suggest
        // light coming from the top-left.
        c.drawCircle(w / 2f - 1.6f * d, h * 0.42f - 1.8f * d, 1.4f * d, fill(0x88FFFFFF.toInt()))
    }
}
