/*
 * Renders a top-down vehicle cabin as a seat picker in Compose. seatLayout turns a capacity into
 * the ordered passenger seat codes, and spots places every seat, plus the driver, as fractions of
 * the canvas. SeatMap paints the body and seats on one Canvas, then stacks clickable label boxes
 * at the same fractional positions. Seat state comes from the mine, taken and selected sets in
 * that priority order, both for painting and for the touch layer. carBody, seat and passenger are
 * DrawScope helpers whose call order sets the layering, and the caller owns the selection through
 * onToggle.
 */
package pe.ixdetec.passenger.ui.intercity

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Etiquetas legibles de cada asiento. */
val SEAT_LABELS: LinkedHashMap<String, String> = linkedMapOf(
  "front" to "Copiloto",
  "back_left" to "Ventana izquierda", "back_middle" to "Medio",
  "back_right" to "Ventana derecha",
  "third_left" to "Tercera fila izquierda",
  "third_right" to "Tercera fila derecha")

/** Etiquetas cortas para la tarjeta de cada asiento. */
private val SHORT_LABELS: Map<String, String> = mapOf(
  "back_left" to "Ventana izq.",
  "back_right" to "Ventana der.",
  "third_left" to "3.\u00aa fila izq.",
  "third_right" to "3.\u00aa fila der.")

/** Distribución de los asientos de PASAJERO según la capacidad del vehículo. */
fun seatLayout(capacity: Int): List<String> = listOf(
  "front",
  "back_left", "back_right", "back_middle",
  "third_left", "third_right").take(capacity.coerceIn(1, 6))

/**
 * Seat placement in fractions of the canvas: x and y are the seat centre relative to width and
 * height, and w is the seat width relative to canvas width. The seat height is derived as 1.15
 * times that width, so seats keep their shape whatever the box's aspect ratio.
 */
private data class SeatSpot(
  val code: String,
  val x: Float,
  val y: Float,
  val w: Float,
)

private fun spots(hasThirdRow: Boolean): List<SeatSpot> {
  // With a third row, the first two rows move up from 0.385 to 0.32 and from 0.725 to 0.58 of the
  // height, so the third row at 0.815 fits on the taller canvas.
  val r1 = if (hasThirdRow) 0.32f else 0.385f
  val r2 = if (hasThirdRow) 0.58f else 0.725f
  return buildList {
    // The driver spot is always returned and SeatMap keeps it regardless of capacity, drawing it
    // as decorative. Its x of 0.31 matches the steering wheel centre in carBody.
    add(SeatSpot("driver", 0.31f, r1, 0.30f))
    add(SeatSpot("front", 0.69f, r1, 0.30f))
    add(SeatSpot("back_left", 0.235f, r2, 0.25f))
    // The middle seat is narrower so it fits between the windows without overlap: back_left ends
    // at 0.36, the middle spans 0.39 to 0.61, and back_right starts at 0.64.
    add(SeatSpot("back_middle", 0.5f, r2, 0.22f))
    add(SeatSpot("back_right", 0.765f, r2, 0.25f))
    if (hasThirdRow) {
      add(SeatSpot("third_left", 0.335f, 0.815f, 0.26f))
      add(SeatSpot("third_right", 0.665f, 0.815f, 0.26f))
    }
  }
}

/**
 * Cabina 3D estilizada (Canvas, sin assets). Sillas con volumen y ocupantes por estado.
 * Sólo los asientos libres o elegidos responden al toque.
 */
@Composable
fun SeatMap(
  capacity: Int,
  selected: Set<String>,
  onToggle: (String) -> Unit,
  modifier: Modifier = Modifier,
  taken: Set<String> = emptySet(),
  mine: Set<String> = emptySet(),
) {
  // seatLayout fills the back row left, right, then middle, so capacity 3 yields front, back_left
  // and back_right with no middle seat. Capacities outside 1..6 are clamped, so 0 still shows the
  // front seat. Only the presence of third_left, which happens at capacity 5 or 6, decides whether
  // the third row is laid out.
  val layout = seatLayout(capacity).toSet()
  val hasThird = layout.contains("third_left")
  // Filtering the full spot list against the layout always keeps the driver, drops seats beyond
  // capacity and preserves spot order for drawing.
  val visible = spots(hasThird).filter {
    it.code == "driver" || layout.contains(it.code)
  }

  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Aspect ratio is width over height, so the third-row cabin is twice as tall as it is wide,
    // versus about 1.39 times with 0.72. All spot fractions are relative to this box.
    BoxWithConstraints(
      Modifier
        .fillMaxWidth(0.92f)
        .aspectRatio(if (hasThird) 0.5f else 0.72f),
    ) {
      // maxWidth and maxHeight give the box size in Dp, so the touch layer maps the same fractions
      // that the Canvas maps in pixels.
      val boxWidth = maxWidth
      val boxHeight = maxHeight
      Canvas(Modifier.fillMaxSize()) {
        // The body is painted first so the seats drawn after it sit on top.
        carBody(hasThird)
        visible.forEach { spot ->
          val state = when {
            // Priority is driver, mine, taken, then selected, so a code that is both taken and
            // selected paints as TAKEN.
            spot.code == "driver" -> SeatState.DRIVER
            spot.code in mine -> SeatState.MINE
            spot.code in taken -> SeatState.TAKEN
            spot.code in selected -> SeatState.CHOSEN
            else -> SeatState.FREE
          }
          seat(spot, state)
        }
      }
      // Targets de toque SOBRE el Canvas.
      // El driver queda decorativo.
      visible.filter { it.code != "driver" }.forEach { spot ->
        val state = when {
          // This uses the same priority as the Canvas branch, minus the driver, which was filtered
          // out. Keeping both blocks in step keeps each painted seat and its touch target
          // consistent.
          spot.code in mine -> SeatState.MINE
          spot.code in taken -> SeatState.TAKEN
          spot.code in selected -> SeatState.CHOSEN
          else -> SeatState.FREE
        }
        // Falls back to the raw code when a seat has no label.
        val label = SEAT_LABELS[spot.code] ?: spot.code
        // The target is 0.04 of the width wider than the painted seat and exactly as tall, and
        // 34dp is added below it for the label. Example: on a 300dp-wide box without a third row,
        // back_left gets w = 300 × 0.29 = 87dp and h = 300 × 0.25 × 1.15 ≈ 86dp.
        val w = boxWidth * (spot.w + 0.04f)
        val h = boxWidth * spot.w * 1.15f
        // The offset centres the box on the seat centre. In the example, x = 300 × 0.235 − 43.5 =
        // 27dp, and with a height of 300 / 0.72 ≈ 417dp, y ≈ 302 − 43 ≈ 259dp.
        Box(
          modifier = Modifier
            .offset(
              x = boxWidth * spot.x - w / 2f,
              y = boxHeight * spot.y - h / 2f,
            )
            .size(w, h + 34.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(
              enabled = state == SeatState.FREE || state == SeatState.CHOSEN,
            ) { onToggle(spot.code) }
            .semantics(mergeDescendants = false) {
              // Exposed as a checkbox whose selected flag is true only for CHOSEN. MINE and TAKEN
              // are announced through stateDescription while their clicks are disabled. onToggle
              // only reports the code, so the caller must update selected for the change to show.
              role = Role.Checkbox
              this.selected = state == SeatState.CHOSEN
              contentDescription = label
              stateDescription = when (state) {
                SeatState.MINE -> "Tu asiento"
                SeatState.TAKEN -> "Ocupado"
                SeatState.CHOSEN -> "Elegido"
                else -> "Libre"
              }
            },
          contentAlignment = Alignment.BottomCenter,
        ) {
          // MINE shows "Tú"; other seats prefer the short label, then the full label, then the
          // code.
          Text(
            text = if (state == SeatState.MINE) "Tú" else SHORT_LABELS[spot.code]
              ?: label,
            modifier = Modifier
              .background(
                Color.Black.copy(alpha = 0.6f),
                RoundedCornerShape(8.dp),
              )
              .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            lineHeight = MaterialTheme.typography.labelSmall.fontSize * 1.1f,
            maxLines = 2,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
          )
        }
      }
    }
    // Leyenda
    Row(
      horizontalArrangement = Arrangement.spacedBy(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The legend covers only three states. MINE seats paint with the chosen gradient, as seat
      // shows, and DRIVER has no entry.
      Legend(
        Brush.verticalGradient(listOf(Cabin.freeTop, Cabin.freeBottom)),
        "Libre")
      Legend(
        Brush.verticalGradient(listOf(Cabin.chosenTop, Cabin.chosenBottom)),
        "Elegido")
      Legend(
        Brush.verticalGradient(listOf(Cabin.takenTop, Cabin.takenBottom)),
        "Ocupado")
    }
  }
}

/**
 * Each legend row holds a 14dp circular swatch filled with the given brush, a 6dp gap, and the
 * text in the surface-variant color.
 */
@Composable
private fun Legend(brush: Brush, text: String) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Box(
      Modifier
        .size(14.dp)
        .clip(CircleShape)
        .background(brush))
    Spacer(Modifier.width(6.dp))
    Text(
      text,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}

/** Fondo de cabina: carrocería, piso, parabrisas y tablero. */
private fun DrawScope.carBody(hasThird: Boolean) {
  // All geometry is in fractions of the canvas size W by H, so the drawing scales with the box.
  // Calls paint in order, each over the previous one.
  val W = size.width
  val H = size.height

  // Sombra exterior
  drawRoundRect(
    color = Color.Black.copy(alpha = 0.18f),
    topLeft = Offset(W * 0.06f, H * 0.025f),
    size = Size(W * 0.9f, H * 0.97f),
    cornerRadius = CornerRadius(W * 0.22f))
  // Casco exterior con degradé metálico lateral
  drawRoundRect(
    brush = Brush.horizontalGradient(
      listOf(Cabin.bodyDark, Cabin.bodyLight, Cabin.bodyLight, Cabin.bodyDark),
      startX = W * 0.05f,
      endX = W * 0.95f),
    topLeft = Offset(W * 0.05f, H * 0.01f),
    size = Size(W * 0.9f, H * 0.97f),
    cornerRadius = CornerRadius(W * 0.22f))
  // Espejos laterales
  listOf(W * 0.02f, W * 0.9f).forEach { x ->
    drawRoundRect(
      brush = Brush.verticalGradient(
        listOf(
          Cabin.bodyLight,
          Cabin.bodyDark),
        startY = H * 0.17f,
        endY = H * 0.21f),
      topLeft = Offset(x, H * 0.17f),
      size = Size(W * 0.08f, H * 0.04f),
      cornerRadius = CornerRadius(W * 0.03f))
  }
  // Piso de la cabina
  val floorTop = H * 0.15f
  // The floor reaches further down on the taller third-row cabin to cover the row at 0.815.
  // floorBottom also sizes the rear glass strip: 0.97H − floorBottom − 0.012H gives 0.058H without
  // a third row but only 0.003H with one, where coerceAtLeast raises it to 0.01H.
  val floorBottom = H * if (hasThird) 0.955f else 0.90f
  drawRoundRect(
    brush = Brush.radialGradient(
      listOf(Cabin.floor, Cabin.floorDeep),
      center = Offset(W / 2f, H * 0.5f),
      radius = W * 0.7f),
    topLeft = Offset(W * 0.11f, floorTop),
    size = Size(W * 0.78f, floorBottom - floorTop),
    cornerRadius = CornerRadius(W * 0.12f))
  // Strokes the same rectangle as the floor to outline its edge.
  drawRoundRect(
    color = Color.White.copy(alpha = 0.18f),
    topLeft = Offset(W * 0.11f, floorTop),
    size = Size(W * 0.78f, floorBottom - floorTop),
    cornerRadius = CornerRadius(W * 0.12f),
    style = Stroke(width = W * 0.008f))

  // Parabrisas
  val glass = Path().apply {
    // The windshield is a trapezoid, narrower at the top (0.2–0.8) than at the bottom (0.14–0.86).
    // It ends at 0.14 of the height, where the dashboard starts.
    moveTo(W * 0.2f, H * 0.04f)
    lineTo(W * 0.8f, H * 0.04f)
    lineTo(W * 0.86f, H * 0.14f)
    lineTo(W * 0.14f, H * 0.14f)
    close()
  }
  drawPath(
    glass,
    Brush.verticalGradient(
      listOf(Cabin.glass, Cabin.glassDeep),
      startY = 0f,
      endY = H * 0.14f))
  // Short diagonal highlight across the glass.
  drawLine(
    Color.White.copy(alpha = 0.7f),
    Offset(W * 0.28f, H * 0.06f),
    Offset(W * 0.4f, H * 0.12f),
    strokeWidth = W * 0.012f,
    cap = StrokeCap.Round)

  // Tablero + volante (frente del piso)
  drawRoundRect(
    brush = Brush.verticalGradient(
      listOf(Color(0xFF2A3038), Cabin.dash),
      startY = H * 0.14f,
      endY = H * 0.19f),
    topLeft = Offset(W * 0.13f, H * 0.14f),
    size = Size(W * 0.74f, H * 0.05f),
    cornerRadius = CornerRadius(W * 0.03f))
  // The wheel centre sits on the dashboard's bottom edge at 0.19 of the height, horizontally
  // aligned with the driver seat at 0.31.
  val wheelC = Offset(W * 0.31f, H * 0.19f)
  // A thick dark ring, then a thin lighter ring on the same radius, gives the rim an edge
  // highlight. The spoke and hub are drawn afterwards so they cover the rim.
  drawCircle(
    Color(0xFF0B0D10),
    W * 0.085f,
    wheelC,
    style = Stroke(width = W * 0.022f))
  drawCircle(
    Color(0xFF3B4450),
    W * 0.085f,
    wheelC,
    style = Stroke(width = W * 0.008f))
  drawLine(
    Color(0xFF0B0D10),
    Offset(
      wheelC.x - W * 0.08f,
      wheelC.y),
    Offset(wheelC.x + W * 0.08f, wheelC.y),
    strokeWidth = W * 0.016f)
  drawCircle(Color(0xFF1F252C), W * 0.025f, wheelC)

  // Franja vidriada trasera, detrás del piso
  drawRoundRect(
    brush = Brush.verticalGradient(
      listOf(Cabin.glassDeep, Cabin.glass),
      startY = floorBottom,
      endY = H * 0.97f),
    topLeft = Offset(W * 0.22f, floorBottom + H * 0.006f),
    size = Size(
      W * 0.56f,
      (H * 0.97f - floorBottom - H * 0.012f).coerceAtLeast(H * 0.01f)),
    cornerRadius = CornerRadius(W * 0.04f))
}

/** Butaca 3D: el cojín queda hacia el frente del auto y el respaldo detrás. */
private fun DrawScope.seat(spot: SeatSpot, state: SeatState) {
  // sw = W × w and sh = 1.15 × sw, so both are derived from width only, while the centre uses
  // width for x and height for y.
  val W = size.width
  val sw = W * spot.w
  val sh = sw * 1.15f
  val cx = W * spot.x
  val cy = size.height * spot.y
  // MINE reuses the chosen gradient; MINE, TAKEN and DRIVER are told apart by the occupant drawn
  // later.
  val (top, bottom) = when (state) {
    SeatState.MINE, SeatState.CHOSEN -> Cabin.chosenTop to Cabin.chosenBottom
    SeatState.TAKEN -> Cabin.takenTop to Cabin.takenBottom
    SeatState.FREE -> Cabin.freeTop to Cabin.freeBottom
    SeatState.DRIVER -> Cabin.driverTop to Cabin.driverBottom
  }

  // Sombra de la butaca
  drawRoundRect(
    Color.Black.copy(alpha = 0.35f),
    Offset(cx - sw / 2f + sw * 0.06f, cy - sh * 0.5f + sh * 0.08f),
    Size(sw, sh),
    CornerRadius(sw * 0.22f))

  // Cojín (frente de la tarjeta = visualmente "adelante" en el plano del piso)
  drawRoundRect(
    brush = Brush.verticalGradient(
      listOf(top, bottom),
      startY = cy - sh * 0.5f,
      endY = cy + sh * 0.12f),
    topLeft = Offset(cx - sw / 2f, cy - sh * 0.5f),
    size = Size(sw, sh * 0.62f),
    cornerRadius = CornerRadius(sw * 0.24f))
  // Línea divisoria del cojín
  drawLine(
    bottom.copy(alpha = 0.6f),
    Offset(cx, cy - sh * 0.40f),
    Offset(cx, cy + sh * 0.00f),
    strokeWidth = sw * 0.025f,
    cap = StrokeCap.Round)
  // Respaldo
  val backTop = cy + sh * 0.05f
  // The cushion spans cy − 0.5 sh to cy + 0.12 sh, and the backrest starts at cy + 0.05 sh. Being
  // drawn later, the backrest covers the cushion's lower edge, reaches cy + 0.43 sh and is
  // slightly wider at 1.06 sw, so lower on screen is the rear of the car.
  drawRoundRect(
    brush = Brush.verticalGradient(
      listOf(top, bottom, bottom.copy(alpha = 0.95f)),
      startY = backTop,
      endY = backTop + sh * 0.38f),
    topLeft = Offset(cx - sw * 0.53f, backTop),
    size = Size(sw * 1.06f, sh * 0.38f),
    cornerRadius = CornerRadius(sw * 0.2f))
  // Brillo del respaldo
  drawRoundRect(
    Color.White.copy(alpha = 0.35f),
    Offset(
      cx - sw * 0.42f,
      backTop + sh * 0.04f),
    Size(sw * 0.84f, sh * 0.06f),
    CornerRadius(sw * 0.05f))
  // Panel central del respaldo
  drawRoundRect(
    brush = Brush.verticalGradient(
      listOf(top, bottom),
      startY = backTop + sh * 0.30f,
      endY = backTop + sh * 0.46f),
    topLeft = Offset(
      cx - sw * 0.26f,
      backTop + sh * 0.30f),
    size = Size(sw * 0.52f, sh * 0.16f),
    cornerRadius = CornerRadius(sw * 0.1f))

  // ── Ocupante u overlay del estado ──
  when (state) {
    // Occupied seats draw a person anchored at backTop; only MINE switches the clothing to green.
    SeatState.MINE, SeatState.TAKEN, SeatState.DRIVER -> passenger(
      cx, backTop, sw, mine = state == SeatState.MINE)
    SeatState.CHOSEN -> {
      // The check badge sits on the cushion, 0.2 sh above the seat centre.
      val c = Offset(cx, cy - sh * 0.2f)
      // A shadow of radius 0.2 sw, shifted 0.03 sw down under a badge of radius 0.19 sw, leaves a
      // thin dark rim at the bottom.
      drawCircle(
        Color.Black.copy(alpha = 0.2f),
        sw * 0.2f,
        c + Offset(0f, sw * 0.03f))
      drawCircle(
        Brush.radialGradient(
          listOf(
            Color(0xFF22C55E),
            Color(0xFF15803D)),
          center = c,
          radius = sw * 0.2f),
        sw * 0.19f,
        c)
      // An open three-point polyline that is never closed, so stroking it gives a tick rather than
      // a triangle.
      val m = Path().apply {
        moveTo(c.x - sw * 0.09f, c.y)
        lineTo(c.x - sw * 0.02f, c.y + sw * 0.07f)
        lineTo(c.x + sw * 0.1f, c.y - sw * 0.07f)
      }
      drawPath(
        m,
        Cabin.check,
        style = Stroke(width = sw * 0.05f, cap = StrokeCap.Round))
    }
    // Free seats show only the empty chair.
    SeatState.FREE -> {}
  }
}

/** Torso, brazos y cabeza del ocupante vistos desde arriba. */
private fun DrawScope.passenger(cx: Float, backTop: Float, sw: Float, mine: Boolean) {
  // Torso
  val torsoY = backTop + sw * 0.08f
  // The shadow oval's centre is 0.05 sw lower than the torso's, so it shows below it.
  drawOval(
    Color.Black.copy(alpha = 0.25f),
    Offset(cx - sw * 0.42f, torsoY - sw * 0.12f),
    Size(sw * 0.86f, sw * 0.36f))
  // mine selects a fixed green gradient; otherwise the shirt colors serve both TAKEN passengers
  // and the driver. The arms repeat the same choice, so the two must change together.
  drawOval(
    brush = Brush.verticalGradient(
      if (mine) {
        listOf(
          Color(0xFF4ADE80),
          Color(0xFF166534))
      } else {
        listOf(
          Cabin.shirtLight,
          Cabin.shirt)
      },
      startY = torsoY - sw * 0.16f,
      endY = torsoY + sw * 0.20f),
    topLeft = Offset(cx - sw * 0.44f, torsoY - sw * 0.16f),
    size = Size(sw * 0.88f, sw * 0.34f))
  // Brazos
  listOf(-1f, 1f).forEach { side ->
    drawRoundRect(
      brush = Brush.verticalGradient(
        if (mine) {
          listOf(
            Color(0xFF4ADE80),
            Color(0xFF166534))
        } else {
          listOf(
            Cabin.shirtLight,
            Cabin.shirt)
        },
        startY = torsoY - sw * 0.45f,
        endY = torsoY),
      topLeft = Offset(
        cx + side * sw * 0.33f - sw * 0.08f,
        torsoY - sw * 0.42f),
      size = Size(sw * 0.16f, sw * 0.44f),
      cornerRadius = CornerRadius(sw * 0.08f))
    // Mano
    drawCircle(
      Cabin.skin,
      sw * 0.065f,
      Offset(cx + side * sw * 0.33f, torsoY - sw * 0.44f))
  }
  // Cabeza vista desde arriba: sombra, cabeza y cabello en la coronilla.
  val headC = Offset(cx, torsoY - sw * 0.10f)
  // The head is centred 0.10 sw ahead of torsoY, and its shadow sits 0.03 sw lower.
  drawCircle(
    Color.Black.copy(alpha = 0.25f),
    sw * 0.19f,
    headC + Offset(0f, sw * 0.03f))
  // The highlight centre moves 0.08 sw forward so the lit side faces the front. The hair circle
  // drawn after it, with radius 0.155 sw and 0.03 sw lower than the 0.17 sw head, covers all but a
  // forward crescent of skin.
  drawCircle(
    Brush.radialGradient(
      listOf(Cabin.skin, Cabin.skinShade),
      center = headC - Offset(0f, sw * 0.08f),
      radius = sw * 0.20f),
    sw * 0.17f,
    headC)
  // Coronilla de cabello
  drawCircle(
    Brush.radialGradient(
      listOf(
        Color(0xFF4A3426),
        Cabin.hair),
      center = headC + Offset(-sw * 0.04f, sw * 0.02f),
      radius = sw * 0.18f),
    sw * 0.155f,
    headC + Offset(0f, sw * 0.03f))
}
