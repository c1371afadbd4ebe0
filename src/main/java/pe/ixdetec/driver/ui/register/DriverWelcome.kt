/*
 * Builds the driver sign-up welcome screen in Jetpack Compose. DriverWelcome stacks a scene
 * header, an optional welcome-bonus card, a heading, two benefits cards built from repeated Benefit
 * rows, two notes about commissions and review, a checklist of what to have ready, and two
 * buttons. The screen keeps no state of its own apart from its scroll position. Its only outputs
 * are the onStart and onPassengerMode callbacks, so the caller decides where each choice leads.
 */
package pe.ixdetec.driver.ui.register

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.ixdetec.core.ui.components.PinnedStatusBar
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.RumboCard
import pe.ixdetec.core.ui.components.SceneHeader
import pe.ixdetec.core.ui.components.SecondaryButton
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.util.soles

/** Pitch de por qué ser conductor + iniciar el registro, con el paisaje "ganancias". */
@Composable
fun DriverWelcome(
    onStart: () -> Unit,
    onPassengerMode: () -> Unit,
    /** Bono de bienvenida. Null oculta la tarjeta del bono. */
    welcomeBonus: Double? = null,
) {
    // The whole scrollable page goes into PinnedStatusBar's content lambda.
    PinnedStatusBar {
        // Modifier order matters here. The background is applied before navigationBarsPadding, so
        // the canvas colour also fills the area behind the navigation bar. The padding then keeps
        // content out of that area, and verticalScroll comes last so it scrolls the padded
        // content. rememberScrollState keeps the scroll offset across recompositions.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(LocalBrand.current.canvas)
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState()),
        ) {
            // Title and tagline are passed as the header's content slot. Both are white, and the
            // tagline uses 0.92 alpha so it reads slightly softer than the title.
            SceneHeader(scene = Scene.EARNINGS, height = 270.dp, sceneHeight = 175.dp) {
                Text("Maneja en Rumbo", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 28.sp)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Tú pones el auto y el horario; nosotros la app, los pasajeros y tu seguro.",
                    color = Color.White.copy(0.92f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // spacedBy(14.dp) puts 14dp only between children that are actually emitted. When
            // welcomeBonus is null the bonus card is absent and leaves no extra gap at the top.
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Solo aparece si hay bono de bienvenida.
                welcomeBonus?.let { bonus ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.large,
                        color = LocalBrand.current.header,
                        contentColor = LocalBrand.current.onHeader,
                    ) {
                        // The icon, text column and button text take the Surface's onHeader colour
                        // as their content colour, because none of them sets its own colour.
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon is decorative: contentDescription is null, so accessibility
                            // services skip it and read only the bonus text.
                            Icon(
                                Icons.Outlined.Redeem,
                                contentDescription = null,
                                Modifier.size(34.dp),
                            )
                            Spacer(Modifier.width(14.dp))
                            Column {
                                // The amount is formatted by soles(), so any change to currency
                                // display belongs there rather than here.
                                Text(
                                    "Te regalamos ${soles(bonus)} de saldo",
                                    fontWeight = FontWeight.ExtraBold,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                // The two string pieces are joined with +, and the leading space
                                // in the second piece keeps the words from running together.
                                Text(
                                    "Se abona en tu cartera cuando aprobemos tu registro, para pagar" +
                                        " las comisiones de tus primeros viajes.",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
                Column {
                    Text("Gana dinero conduciendo", style = MaterialTheme.typography.headlineMedium)
                    Spacer(Modifier.size(4.dp))
                    Text("Con tu auto, motokar o moto, en tus propios horarios",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                }
                RumboCard {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                        // Each Benefit call gets an outlined icon, a title and a short description, spaced 14.dp
                        // apart in the order written.
                        Benefit(Icons.Outlined.TouchApp, "Tú eliges tus viajes", "Ves la ruta y el precio antes de aceptar.")
                        Benefit(Icons.Outlined.Sell, "Propón tu precio", "Acepta la tarifa del pasajero o envía tu contraoferta.")
                        Benefit(Icons.Outlined.Schedule, "Sin horario fijo", "Te conectas y desconectas cuando quieras.")
                        Benefit(Icons.Outlined.AccountBalanceWallet, "Comisión solo por viaje terminado", "Se descuenta de tu cartera, que recargas con Yape o Plin.")
                    }
                }
                // Each benefit is a Benefit row, with fixed 10dp spacers between rows.
                RumboCard {
                    Text("Para ti", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    Benefit(Icons.Outlined.Payments, "Ganas desde el primer viaje", "Cada viaje es una oferta que puedes aceptar o rechazar.")
                    Spacer(Modifier.height(10.dp))
                    Benefit(Icons.Outlined.Schedule, "Conéctate cuando quieras", "Un solo toque para estar disponible.")
                    Spacer(Modifier.height(10.dp))
                    Benefit(Icons.Outlined.TrendingUp, "Mejora con la práctica", "Aceptación, calificación y seguridad se miden semana a semana.")
                }
                // This note is the only place on the screen that mentions the commission rule.
                RumboCard {
                    Text(
                        "Cada viaje, la comisión sale de tu saldo y la app nunca te deja al cero.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                RumboCard {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        Text("Ten a mano", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("Te tomará unos minutos. Puedes subir las fotos después.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium)
                        (REQUIRED_DOCUMENTS.map { it.second } + "Datos del vehículo: placa, marca, modelo y color").forEach {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement =
                                Arrangement.Start) {
                                // With a null contentDescription the check icon is decorative, so the Text beside it
                                // carries the meaning.
                                Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                                Spacer(Modifier.width(10.dp))
                                Text(it, style = MaterialTheme.typography.bodyLarge)
                            }
                        }
                    }
                }
                // onSurfaceVariant gives this review notice a lower-emphasis colour than the cards
                // above it.
                Text(
                    "Revisamos tus datos y documentos antes de que empieces a recibir viajes.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Both buttons only invoke their callbacks; the screen itself performs no
                // navigation or registration work.
                PrimaryButton("Empezar registro", onStart)
                SecondaryButton("Ahora no, seguir como pasajero", onPassengerMode)
            }
        }
    }
}

/**
 * Draws one benefit line: a tinted circular badge with the icon on the left, and the title above
 * the description on the right.
 */
@Composable
private fun Benefit(
    icon: ImageVector,
    title: String,
    text: String,
) {
    // Alignment.Top keeps the badge level with the title even when the description wraps over
    // several lines.
    Row(verticalAlignment = Alignment.Top) {
        // A 40dp circle filled with primaryContainer holds the icon centred and tinted
        // onPrimaryContainer, the colour meant for content on that container.
        Box(
            Modifier
                .size(40.dp)
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer) }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the width left after the 40dp badge and 14dp
        // spacer. Long descriptions therefore wrap inside the row instead of overflowing it.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
