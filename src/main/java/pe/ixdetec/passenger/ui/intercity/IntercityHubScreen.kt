/*
 * Builds the intercity and courier hub as one scrolling column under a header. It holds a grid of
 * three service cards, a full-width departures banner, and two links to the user's own requests
 * and parcels. Every tap goes to a callback the caller supplies, so navigation is decided outside
 * this screen. The only shared state touched here is the trip draft from appContainer, whose
 * parcel part the two passenger cards clear before calling onRide. ServiceCard and LinkRow are
 * private building blocks that keep card and row styling consistent across the hub.
 */
package pe.ixdetec.passenger.ui.intercity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.ui.components.PinnedStatusBar
import pe.ixdetec.core.ui.components.ScreenHeader
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.illustration.Service
import pe.ixdetec.core.ui.illustration.ServiceIllustration
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.ui.theme.RumboColors
import pe.ixdetec.passenger.ui.common.appContainer

/**
 * Hub de intercity + courier: entradas a ciudad a ciudad, el flujo de
 * paquetes, las salidas y los envíos del cliente.
 */
@Composable
fun IntercityHubScreen(
    onBack: () -> Unit,
    onRide: (shared: Boolean) -> Unit,
    onParcel: () -> Unit,
    onMyRequests: () -> Unit,
    onMyParcels: () -> Unit,
    onDepartures: () -> Unit = {},
) {
    // The container is read once per composition and captured by the two passenger-card lambdas;
    // the courier card, the banner and the links never use it.
    val container = appContainer()

    PinnedStatusBar {
    // Modifier order matters here: background and navigationBarsPadding come before
    // verticalScroll. The canvas colour therefore fills the whole screen instead of scrolling with
    // the content, and the last link is kept clear of the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LocalBrand.current.canvas)
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        ScreenHeader(
            title = "Ciudad a ciudad",
            onBack = onBack,
            subtitle = "Viaja o envía a otra ciudad por carretera, al precio que propones",
            scene = Scene.ROAD,
        )

        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The heights line up. Each small card is 150dp and the left column puts 12dp between
            // them, so 150 + 12 + 150 = 312dp, which is exactly the tall courier card, and both
            // halves of the row end flush. Both sides take weight 1f, so the width left after the
            // 12dp gap is split evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Dos servicios de pasajero (auto / compartido) apilados a la izquierda —
                // ambos usan la foto del auto y ocupan mitad y mitad de la altura.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // clearParcel runs before onRide, so the draft's parcel part is cleared before
                    // navigation starts. false asks for a private car; the card below passes true
                    // for a shared, per-seat ride.
                    ServiceCard(
                        title = "Solicitar un auto",
                        subtitle = "Solo tú y el conductor",
                        service = Service.INTERCITY,
                        onClick = {
                            container.tripDraft.clearParcel()
                            onRide(false)
                        },
                    )
                    // This card matches the one above except for shared = true and the group
                    // badge; both keep the INTERCITY illustration.
                    ServiceCard(
                        title = "Compartir el viaje",
                        subtitle = "Paga por asiento",
                        service = Service.INTERCITY,
                        onClick = {
                            container.tripDraft.clearParcel()
                            onRide(true)
                        },
                        badge = Icons.Outlined.Groups,
                    )
                }
                // Encomienda, en la tarjeta alta de la derecha.
                ServiceCard(
                    title = "Enviar un paquete",
                    subtitle = "Entrega en otra ciudad",
                    service = Service.COURIER,
                    modifier = Modifier.weight(1f),
                    tall = true,
                    onClick = onParcel,
                )
            }

            // Entrada a las salidas, a ancho completo con los colores de cabecera.
            Surface(
                onClick = onDepartures,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = LocalBrand.current.header,
                contentColor = LocalBrand.current.onHeader,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
            ) {
                // onDepartures defaults to an empty lambda, so when a caller omits it this banner
                // still renders and reacts to taps but navigates nowhere.
                // Min intrinsic height gives the strip the text column's height to fill.
                Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                    // A 6dp terracota accent strip is drawn on the leading edge, before the padded
                    // text column.
                    Box(
                        Modifier
                            .width(6.dp)
                            .fillMaxHeight()
                            .background(RumboColors.terracota),
                    )
                    Column(Modifier.padding(16.dp)) {
                        // This nested Surface draws the small terracota label pill. Its 6dp bottom
                        // padding separates it from the title, and its contentColor keeps the
                        // label text in the header's foreground colour.
                        Surface(
                            color = RumboColors.terracota,
                            contentColor = LocalBrand.current.onHeader,
                            shape = MaterialTheme.shapes.extraSmall,
                            modifier = Modifier.padding(bottom = 6.dp),
                        ) {
                            Text(
                                "Para tu reserva",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        Text(
                            "Salidas de tu ciudad al destino de tu reserva",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        // The subtitle uses the header foreground at 72% alpha, so it reads as
                        // secondary against the header background.
                        Text(
                            "Publica salida y fecha con tu asiento",
                            style = MaterialTheme.typography.bodyMedium,
                            color = LocalBrand.current.onHeader.copy(alpha = 0.72f),
                        )
                    }
                }
            }

            // Its 8dp top padding adds to the parent column's 12dp spacing, leaving 20dp above
            // this section title versus 12dp between the other items.
            Text(
                "Mis solicitudes",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(top = 8.dp),
            )
            LinkRow(
                icon = Icons.Outlined.EventAvailable,
                title = "Viajes programados",
                subtitle = "Ofertas, reservas y salidas",
                onClick = onMyRequests,
            )
            LinkRow(
                icon = Icons.Outlined.Inventory2,
                title = "Mis envíos",
                subtitle = "Encomiendas y su código de entrega",
                onClick = onMyParcels,
            )
            // In the same way, this 8dp spacer plus the 12dp spacing leaves 20dp below the last
            // link before the scroll content ends.
            Spacer(Modifier.height(8.dp))
        }
    }
    } // PinnedStatusBar
}

/**
 * Tarjeta de servicio: título y subtítulo arriba a la izquierda y la ilustración
 * abajo a la derecha. [badge] pinta un ícono abajo a la izquierda (p.ej. el
 * ícono de grupo en "Compartir el viaje"). [tall] = tarjeta e ilustración más altas.
 */
@Composable
private fun ServiceCard(
    title: String,
    subtitle: String,
    service: Service,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tall: Boolean = false,
    badge: ImageVector? = null,
) {
    // The caller's modifier comes first, so a weight passed in from the row applies before
    // fillMaxWidth and the fixed height. Tall cards are 312dp high and regular ones 150dp.
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(if (tall) 312.dp else 150.dp)
            .semantics(mergeDescendants = false) { role = Role.Button },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
    ) {
        // The padding follows fillMaxSize, so content sits 16dp inside the card edges. A regular
        // card's content area is 150 − 32 = 118dp high, and the 70dp illustration fills its bottom
        // end. highQuality is requested only for COURIER, which in this screen is also the only
        // tall card, with a 170 × 200dp illustration.
        Box(Modifier.fillMaxSize().padding(16.dp)) {
            // Columna izquierda: título + subtítulo, arriba.
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Ilustración a la derecha y abajo.
            ServiceIllustration(
                service,
                Modifier
                    .align(Alignment.BottomEnd)
                    .width(if (tall) 170.dp else 120.dp)
                    .height(if (tall) 200.dp else 70.dp),
                highQuality = service == Service.COURIER,
            )
            // Ícono flotando sobre el pie de página (p.ej. grupo en compartido).
            if (badge != null) {
                // The circle is clipped before its background is drawn, so the jungle fill stays
                // round. The 36dp badge sits bottom-start, opposite the illustration at
                // bottom-end.
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(RumboColors.jungle),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null content description marks the badge as decorative; the card's title
                    // and subtitle text carry the meaning.
                    Icon(badge, null, tint = RumboColors.ink, modifier = Modifier.size(22.dp))
                }
            }
        }
    }
}

/**
 * Tappable full-width row with a primary-coloured leading icon, a title over a subtitle, and a
 * trailing arrow. The text column takes weight 1f, so it absorbs the spare width and keeps the
 * arrow pinned to the end whatever the text length.
 */
@Composable
private fun LinkRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons in this row pass null descriptions, leaving the title and subtitle as the
            // accessible text.
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                Text(subtitle, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The AutoMirrored arrow is flipped in right-to-left layouts, so it always points
            // toward the trailing edge.
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
