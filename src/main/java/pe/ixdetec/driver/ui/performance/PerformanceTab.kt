/*
 * Renders the driver's performance tab from the state of a PerformanceViewModel, which is built
 * from the driver container. It shows an error banner and then a loading box until data arrives.
 * After that it shows a hero with the current level and the month's end, a goal card for the next
 * level, three stat cards, and the unlocked and locked benefit lists. GoalCard, Stat and Benefit
 * are stateless helpers that only get values already read from that data.
 */
package pe.ixdetec.driver.ui.performance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.ixdetec.core.data.model.DriverLevelDto
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.LoadingBox
import pe.ixdetec.core.ui.components.RumboCard
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.ui.theme.RumboColors
import pe.ixdetec.core.util.dayMonthLabel
import pe.ixdetec.core.util.percentLabel
import pe.ixdetec.core.util.tripsLabel
import pe.ixdetec.driver.driverContainer
import java.util.Locale

@Composable
fun PerformanceTab() {
    val c = driverContainer()
    // The factory lambda runs only when no instance exists for this owner, so the same view model
    // and its state survive recompositions and configuration changes, and c is captured only at
    // creation.
    val vm: PerformanceViewModel = viewModel { PerformanceViewModel(c) }
    // Collection pauses while the lifecycle is below STARTED, so a backgrounded tab does not keep
    // recomposing on state changes.
    val state by vm.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The banner sits outside the null check, so it appears above both the loading box and
        // loaded content, and vm::load is handed to it as the retry action.
        ErrorBanner(state.error, Modifier.padding(16.dp), vm::load)
        val d = state.data
        // While data is null, only the loading box follows the banner, and none of the sections
        // below are composed.
        if (d == null) LoadingBox() else {
            // The label is formatted once and shared by the hero subtitle and the goal card's
            // remaining-trips line.
            val ends = dayMonthLabel(d.monthEndsAt)
            // Hero turquesa con nivel actual.
            Column(
                Modifier.fillMaxWidth()
                    .background(RumboColors.turquoiseSoft)
                    .padding(20.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        d.level?.name ?: "Sin nivel",
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.ExtraBold,
                        color = RumboColors.night,
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon(Icons.Outlined.Diamond, null, tint = LocalBrand.current.header)
                }
                Text("Hasta el $ends", style = MaterialTheme.typography.bodyMedium, color = RumboColors.nightSoft)
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Objetivo del próximo nivel (o celebración si ya lo logró).
                d.nextLevel?.let { next ->
                    val reached = d.projectedLevel?.code == next.code
                    // The card is skipped when nextLevel is null. It switches to the celebration
                    // text when the projected level has the same code as the next level, for
                    // example both "gold", meaning this month's trips already earn it.
                    GoalCard(next, d.monthTrips, ends, reached)
                }
                // Stats rápidos.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Locale.US fixes the dot as the decimal separator whatever the device locale,
                    // so a rating of 4.876 shows as "★ 4.88".
                    Stat("Calificación", "★ ${"%.2f".format(Locale.US, d.rating)}", Modifier.weight(1f))
                    Stat("Viajes totales", d.ridesCount.toString(), Modifier.weight(1f))
                    // Each Stat gets weight(1f), so the three cards split the row width equally.
                    Stat("Comisión", percentLabel(d.commissionRate), Modifier.weight(1f))
                }
                // Beneficios del nivel vigente.
                Text("Tus beneficios", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                RumboCard {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        (d.level?.benefits ?: emptyList()).forEach { Benefit(Icons.Outlined.CheckCircle, it, true) }
                        // This checks the same list as the rows above, so exactly one appears:
                        // benefit rows, or this hint when the level is null or has no benefits.
                        if (d.level?.benefits.isNullOrEmpty()) Text(
                            "Completa viajes para subir de nivel.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Beneficios bloqueados del siguiente nivel.
                d.nextLevel?.let { next ->
                    Text("Llega a ${next.name} para desbloquear más", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    RumboCard {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Next-level benefits reuse Benefit with unlocked false, so they get
                            // the lock icon, muted tint and the "Bloqueado" description.
                            next.benefits.forEach { Benefit(Icons.Outlined.Lock, it, false) }
                        }
                    }
                }
                Text(
                    "Los viajes completados de cada mes definen tu nivel del mes siguiente.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun GoalCard(next: DriverLevelDto, trips: Int, ends: String, reached: Boolean) {
    RumboCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (reached) {
                Text("¡Lo lograste!", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    "Desde el próximo mes serás ${next.name}, con comisión de ${percentLabel(next.commissionRate)}.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text("¿Quieres obtener el nivel ${next.name}?", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    "Haz ${tripsLabel(next.minTrips)} este mes para recibir sus beneficios el mes que viene.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The counter is capped at the goal, so 45 trips against a goal of 40 shows "40 / "
            // followed by the label for 40.
            Text("${minOf(trips, next.minTrips)} / ${tripsLabel(next.minTrips)}", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // A goal of zero gives a full bar instead of dividing by zero. Otherwise the ratio is
            // clamped, for example 12 of 40 gives 0.3 and 50 of 40 gives 1.
            LinearProgressIndicator(
                progress = { if (next.minTrips == 0) 1f else (trips.toFloat() / next.minTrips).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(8.dp),
                color = LocalBrand.current.action,
            )
            // Shown only before the goal is reached. With 12 trips against 40 it asks for the
            // label of 28 more by the month-end date.
            if (!reached) Text(
                "Completa ${tripsLabel(next.minTrips - trips)} más hasta el $ends",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    // The caller's modifier goes to the card itself, so the weight set in the row sizes the whole
    // card.
    RumboCard(modifier) {
        Column {
            Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold)
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun Benefit(icon: ImageVector, text: String, unlocked: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label is used as the icon's content description, so screen readers announce the
        // state that the tint shows visually.
        val label = if (unlocked) "Disponible" else "Bloqueado"
        Icon(
            icon,
            label,
            tint = if (unlocked) LocalBrand.current.action else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(28.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape).padding(4.dp),
        )
        Spacer(Modifier.width(12.dp))
        // Locked benefits use the muted onSurfaceVariant color, matching their icon tint.
        Text(
            text,
            style = MaterialTheme.typography.bodyLarge,
            color = if (unlocked) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
