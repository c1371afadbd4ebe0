/*
 * Handles push notifications: it creates the notification channels, registers or unregisters the
 * FCM token with the backend through RumboApi, and turns a data payload into a system
 * notification. createChannels must run before show, because show posts to channel ids that exist
 * only once they are created on Android 8+. show decides whether to post from process importance
 * and ChatPresence. It also derives a notification id per type and ride, which clearChat
 * recomputes to remove a chat entry. Token failures are swallowed, so login and logout carry on
 * either way.
 */
package pe.ixdetec.core.push

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.tasks.await

import pe.ixdetec.core.R
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.model.DeviceBody
import pe.ixdetec.core.ui.chat.ChatPresence

/**
 * Notificaciones push (FCM).
 *
 * - register(api): token FCM → registra el dispositivo en el backend.
 * - unregister(api): al logout. Borra el token en backend y lo invalida.
 * - show(context, data): construye la notificación desde el payload data.
 *
 * Si Firebase no responde, la llamada al token falla en silencio y el resto
 * sigue igual.
 */
object Push {
    const val CHANNEL_RIDES = "rides"
    const val CHANNEL_REQUESTS = "requests"
    const val CHANNEL_CHAT = "chat"
    private const val CHANNEL_CHAT_ALERTS = "chat_alerts"
    private const val ACCENT = 0xFF00A884.toInt()

    /**
     * Crea los canales. Debe correr antes de mostrar ninguna notificación.
     * Idempotente.
     */
    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // The chat payload value still equals this id, but show routes chat to
        // CHANNEL_CHAT_ALERTS, so nothing is posted here any more.
        nm.deleteNotificationChannel("chat") // canal de chat anterior, reemplazado por CHANNEL_CHAT_ALERTS
        // Creating an existing id again only updates its name and description, so calling this on
        // every start is harmless, but importance cannot change once the channel exists.
        listOf(
            NotificationChannel(CHANNEL_RIDES, "Viajes", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Ofertas, conductor en camino o llegó, cancelaciones" },
            NotificationChannel(CHANNEL_REQUESTS, "Solicitudes cercanas", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Nuevos pasajeros cerca mientras estás conectado" },
            // Importancia ALTA = suena y entra EN LA BARRA.
            NotificationChannel(CHANNEL_CHAT_ALERTS, "Mensajes", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Mensajes del chat del viaje" },
        ).forEach { nm.createNotificationChannel(it) }
    }

    /** Pide el token FCM y lo registra en el backend. false si no hay token o falla la llamada. */
    suspend fun register(api: RumboApi, app: String, token: String? = null): Boolean {
        // An explicit token skips the Firebase lookup. A failed or null lookup returns false
        // without calling the backend.
        val fcmToken = token ?: runCatching {
            FirebaseMessaging.getInstance().token.await()
        }.getOrNull() ?: return false
        // Only the success flag of apiCall's result is reported, and the response body is ignored.
        return apiCall { api.registerDevice(DeviceBody(fcmToken, app)) }.isSuccess
    }

    /**
     * Al logout: desregistra el token en el backend (para que ya no le mande
     * push a esta cuenta). Borra también el token local para que no lo
     * arrastre la siguiente cuenta en este equipo.
     */
    suspend fun unregister(api: RumboApi) {
        // The token must be read before forget deletes it, or the backend could not be told which
        // device to drop. If reading fails, the backend call is skipped but the local token is
        // still deleted.
        runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()?.let { t ->
            apiCall { api.unregisterDevice(DeviceBody(t)) }
        }
        forget()
    }

    /** Borra el token local FCM. Los errores se ignoran. */
    suspend fun forget() {
        // runCatching also swallows failures from deleteToken, so logout never throws here.
        runCatching { FirebaseMessaging.getInstance().deleteToken().await() }
    }

    // -- Notificación desde el payload data --

    /**
     * Muestra la notificación. En primer plano solo muestra las de chat, y no
     * si el chat de ESE viaje ya está abierto.
     */
    fun show(context: Context, data: Map<String, String>) {
        // Payloads without a title are dropped entirely.
        val title = data["title"] ?: return
        val isChat = data["channel"] == CHANNEL_CHAT
        val appInForeground = isAppInForeground()

        // In the foreground only chat passes, and only when the open chat belongs to another ride.
        if (appInForeground) {
            if (!isChat) return
            val visibleRideId = ChatPresence.visibleRideId
            // The ids are compared as strings, so visible ride 42 and ride_id "42" suppress the
            // message. With no chat open and no ride_id in the payload, both sides are null, so
            // that message is dropped too.
            if (visibleRideId?.toString() == data["ride_id"]) return
        }

        // On Android 13+ show returns quietly when the runtime permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        // Entrar al paquete (lanza/trae al frente la app).
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        // NEW_TASK is required to start an activity from a non-activity context, and SINGLE_TOP
        // reuses the top activity instead of stacking a copy.
        launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Every notification shares request code 0, so FLAG_UPDATE_CURRENT refreshes one
        // PendingIntent and all of them open the same launch screen.
        val pending = PendingIntent.getActivity(
            context, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A missing or unknown channel falls back to rides, so "promo" becomes CHANNEL_RIDES.
        val channel = data["channel"]?.takeIf {
            it in setOf(CHANNEL_RIDES, CHANNEL_REQUESTS, CHANNEL_CHAT)
        } ?: CHANNEL_RIDES

        // Chat uses the alerts channel because createChannels deleted the "chat" channel id.
        val notification = NotificationCompat.Builder(
            context, if (isChat) CHANNEL_CHAT_ALERTS else channel
        )
            .setSmallIcon(R.drawable.ic_stat_rumbo)
            .setColor(ACCENT)
            .setContentTitle(title)
            .setContentText(data["body"])
            .setStyle(NotificationCompat.BigTextStyle().bigText(data["body"]))
            // HIGH = heads-up (entra a la barra).
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (channel == CHANNEL_CHAT) "msg" else "status")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // Una por tipo y viaje: las repetidas reemplazan a la anterior.
        val tag = "${data["type"]}:${data["ride_id"] ?: data["ride_request_id"] ?: ""}"
        // Type "message" with ride_id "42" gives "message:42". A later message for ride 42 hashes
        // to the same id and replaces the earlier one. With no ids the tag is "message:", and a
        // missing type prints as "null".
        runCatching {
            NotificationManagerCompat.from(context).notify(tag.hashCode(), notification)
        }
    }

    /**
     * Borra de la barra la notificación de chat de ese viaje.
     */
    fun clearChat(context: Context, rideId: Long) {
        // This must match show's tag for type "message", or the cancel removes nothing.
        runCatching {
            NotificationManagerCompat.from(context)
                .cancel("message:$rideId".hashCode())
        }
    }

    /**
     * ¿La app está en primer plano? Lo lee del estado del proceso.
     */
    private fun isAppInForeground(): Boolean {
        // getMyMemoryState fills this process's importance, where lower numbers mean more
        // important, so foreground or above counts.
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance <=
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
