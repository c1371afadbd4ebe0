/*
 * Draws a four-column picker of snapping scroll wheels for day, hour, minute and AM/PM, laid over
 * a band that marks the middle row. The selected index of each wheel comes from the incoming date
 * and time. When a wheel settles, it reports its centered index. The callback then builds a full
 * LocalDate or LocalTime from that column plus the current values of the other columns.
 */
package pe.ixdetec.passenger.ui.intercity

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * Wheels show three rows; with one row of padding above and below, the middle row holds the active
 * item.
 */
private const val VISIBLE = 3
private val ItemHeight = 38.dp

private val dayFmt = DateTimeFormatter.ofPattern("EEE d MMM", Locale.forLanguageTag("es-PE"))

@Composable
fun DepartureWheel(
    date: LocalDate,
    time: LocalTime,
    maxDays: Int,
    onDate: (LocalDate) -> Unit,
    onTime: (LocalTime) -> Unit,
    modifier: Modifier = Modifier,
) {
    val today = remember { LocalDate.now(ZoneId.of("America/Lima")) }
    // Index 0 is today in Lima and the last index is maxDays days later, so maxDays = 2 gives
    // three days.
    val days = remember(maxDays) { (0..maxDays).map { today.plusDays(it.toLong()) } }
    val dayLabels =
        remember(days) {
            // The first two entries get fixed words; later days use the es-PE pattern, with
            // periods stripped and the first letter uppercased.
            days.mapIndexed { i, d ->
                when (i) {
                    0 -> "Hoy"
                    1 -> "Mañana"
                    else -> d.format(dayFmt).replace(".", "").replaceFirstChar { it.uppercase() }
                }
            }
        }

    // Converts 12-hour input to 24-hour: 12 becomes 0 through % 12 before PM adds 12, so 12 AM is
    // 00 and 12 PM is 12; 7 PM gives 19.
    fun at(h12: Int, min: Int, isPm: Boolean): LocalTime {
        val h24 = (h12 % 12) + if (isPm) 12 else 0
        return LocalTime.of(h24, min)
    }

    // A date not in the list makes indexOf return -1, which falls back to index 0.
    val dateIdx = days.indexOf(date).coerceAtLeast(0)
    // Minutes are snapped down to the 5-minute grid of the minute wheel.
    val minute5 = (time.minute / 5) * 5
    val isPm = time.hour >= 12
    // Hours 0 and 12 both show as 12, and 15 shows as 3; the hour wheel index is hour12 - 1.
    val hour12 = ((time.hour % 12).takeIf { it != 0 } ?: 12)
    val hourLabels12 = (1..12).map { it.toString() }
    // Twelve labels from 00 to 55; minute 37 snaps to 35, which is index 7.
    val minLabels12 = (0..11).map { "%02d".format(it * 5) }
    val ampmLabels = listOf("AM", "PM")

    Box(
        modifier = modifier.fillMaxWidth().height(ItemHeight * VISIBLE),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn before the Row so the wheels paint over it; its one-item height matches the
        // centered row.
        Box(
            Modifier.fillMaxWidth()
                .height(ItemHeight)
                .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.medium),
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Wheel(dayLabels, dateIdx, Modifier.weight(1.6f), "Día") { onDate(days[it]) }
            // Each callback changes only its own column and keeps the others; at 10:35 PM, hour
            // index 2 yields 15:35.
            Wheel(hourLabels12, hour12 - 1, Modifier.weight(0.8f), "Hora") { onTime(at(it + 1, minute5, isPm)) }
            Wheel(minLabels12, minute5 / 5, Modifier.weight(0.8f), "Minutos") { onTime(at(hour12, it * 5, isPm)) }
            Wheel(ampmLabels, if (isPm) 1 else 0, Modifier.weight(0.8f), "AM o PM") { onTime(at(hour12, minute5, it == 1)) }
        }
    }
}

@Composable
private fun Wheel(
    items: List<String>,
    selected: Int,
    modifier: Modifier,
    description: String,
    onSelect: (Int) -> Unit,
) {
    // The index applies only when the state is first created.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = selected)
    // Lets the long-running collector call the newest callback, whose captured time values change
    // on each recomposition, and compare with the newest selection.
    val onSelectState = rememberUpdatedState(onSelect)
    val selectedState = rememberUpdatedState(selected)
    // Center item = the visible item closest to the middle of the wheel's viewport.
    val centerState = remember {
        derivedStateOf {
            val info = state.layoutInfo
            val viewportCenter = (info.viewportStartOffset + info.viewportEndOffset) / 2
            // If no item is visible, the passed-in index is used.
            info.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - viewportCenter) }?.index ?: selected
        }
    }
    // Reports only when scrolling has stopped, and only once per settled center value.
    LaunchedEffect(state) {
        snapshotFlow { state.isScrollInProgress to centerState.value }
            .filter { (scrolling, _) -> !scrolling }
            .distinctUntilChanged()
            .collect { (_, c) -> if (c != selectedState.value) onSelectState.value(c) }
    }
    // Snapping to the center makes a fling end on a whole row.
    val snap = rememberSnapFlingBehavior(state, SnapPosition.Center)
    LazyColumn(
        state = state,
        modifier =
            modifier.height(ItemHeight * VISIBLE).semantics {
                // Screen readers hear the column name with the centered label.
                contentDescription = "$description: ${items[centerState.value]}"
            },
        flingBehavior = snap,
        contentPadding = PaddingValues(vertical = ItemHeight), // el ítem activo calza justo al centro
    ) {
        itemsIndexed(items) { i, label ->
            val active = i == centerState.value
            Box(
                Modifier.fillMaxWidth().height(ItemHeight),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    style = if (active) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
                    color = if (active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}
