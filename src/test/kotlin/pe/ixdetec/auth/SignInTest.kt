/*
 * Drives the passenger app's sign-in flows end to end under Robolectric: registration, signing out
 * and back in, wrong passwords, password reset, the Google path, admin and driver start modes, and
 * the loss of a session after a logout on the server. Tests work through the UI with small helpers
 * that find a field or button by its text, scroll to it and then type or click. Accounts that
 * exist before the app starts are made directly through the API with newAccount or approvedDriver.
 * Checks often poll with until(), which idles the main looper before each look, and read the
 * backend's recorded device tokens or the stored session. Later tests exercise AuthState and
 * AuthViewModel directly, deliver push messages to RumboMessagingService, and check the splash
 * icon with a paused compose clock.
 */
package pe.ixdetec.auth

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.RemoteMessage
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pe.ixdetec.AppTest
import pe.ixdetec.approvedDriver
import pe.ixdetec.core.admin.AdminActivity
import pe.ixdetec.core.push.RumboMessagingService
import pe.ixdetec.core.ui.auth.AuthState
import pe.ixdetec.core.ui.auth.AuthViewModel
import pe.ixdetec.core.ui.components.BrandIcon
import pe.ixdetec.newAccount
import stubs.device.ShadowFirebaseMessaging

/** Issue 6 (and 12's start states): the sign-in screen's jobs, from MainActivity against the stand-in. */
class SignInTest : AppTest() {
    /**
     * This is the home screen's prompt, and waiting for it is how a test knows a sign-in reached
     * the passenger home.
     */
    private val home = "¿A dónde vamos?"

    /**
     * The field is matched by its label text and must accept text input; it is scrolled into view
     * first because the form can run past the 800dp test screen.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    /**
     * onNodeWithText needs a single match, so where the same text shows twice, as with sign-out
     * and its dialog, the test picks the node by ancestor instead.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun signIn(email: String, password: String) {
        type("Correo", email)
        type("Contraseña", password)
        click("Ingresar")
    }

    /**
     * Unlike waitFor, this runs the main looper's pending tasks before each check, so work the app
     * posts to the main thread moves on while a non-text condition is polled; it fails after 15
     * seconds.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(15_000) { idle(); cond() }

    @Test fun registersSignsOutAndSignsInAgain() {
        val email = "ana.${System.nanoTime()}@correo.pe"
        launch("Ingresar")
        click("Crear cuenta")
        type("Nombre", "Ana Torres")
        type("Correo", email)
        type("Celular", "987654321")
        type("Contraseña", "clave1234")
        click("Acepto los términos y condiciones")
        click("Crear cuenta")
        waitFor(home)
        // Sign-in registered this device's push token with the stand-in.
        until { ShadowFirebaseMessaging.token in backend.deviceTokens(email) }
        // The token is kept so that after sign-out the test can check that this exact token left
        // the backend's list.
        val firstDevice = ShadowFirebaseMessaging.token

        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNodeWithText("Perfil").performClick()
        waitFor("Cerrar sesión")
        click("Cerrar sesión")
        // The label shows on both the page and the dialog; hasAnyAncestor(isDialog()) picks the
        // dialog's confirm button, the one that actually logs out.
        compose.onNode(hasText("Cerrar sesión") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Ingresa a tu cuenta")
        // Sign-out clears the local token as well as the server-side device token checked next.
        assertNull(container.session.currentToken())
        until { firstDevice !in backend.deviceTokens(email) } // signing out dropped it

        signIn(email, "clave1234")
        waitFor(home)
        until { ShadowFirebaseMessaging.token in backend.deviceTokens(email) }
    }

    @Test fun wrongPasswordShowsServerMessageAndEmptyEmailKeepsButtonOff() {
        val actor = newAccount()
        launch("Ingresar")
        type("Contraseña", "otra-clave")
        // With a password but an empty email the button is disabled, so no request can start.
        compose.onNodeWithText("Ingresar").assertIsNotEnabled()
        type("Correo", actor.user.email!!)
        compose.onNodeWithText("Ingresar").assertIsEnabled().performClick()
        waitFor("Correo o contraseña incorrectos.")
        assertNull(container.session.currentToken())
    }

    @Test fun forgotPasswordShowsServerReply() {
        launch("Ingresar")
        click("¿Olvidaste tu contraseña?")
        type("Correo", "quien@correo.pe")
        click("Enviar enlace")
        waitFor("Si el correo está registrado, te enviamos un enlace")
    }

    @Test fun googleButtonSignsInThroughProfileStepAndDoesNothingWithoutToken() {
        launch("Ingresar")
        click("Continuar con Google")
        // Idling lets the first Google attempt, made with no token property set, settle; the
        // screen must stay on sign-in with no session.
        idle()
        waitFor("Ingresa a tu cuenta")
        assertNull(container.session.currentToken())

        // The token is shaped like a JWT: URL-safe base64 header and payload without padding,
        // joined by dots, with an empty signature part. The payload carries sub, email and name.
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val email = "lucia.${System.nanoTime()}@gmail.com"
        val payload = """{"sub":"g-${System.nanoTime()}","email":"$email","name":"Lucía Rojas"}"""
        // Setting this property is what turns the second click into a working Google sign-in; the
        // finally block clears it so later tests see the no-token path again.
        System.setProperty("rumbo.googleIdToken",
            b64.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + b64.encodeToString(payload.toByteArray()) + ".")
        try {
            click("Continuar con Google")
            waitFor("Completa tu registro")
            waitFor(email)
            // The completion step is prefilled from the token: the email shows, and the name field
            // already holds the payload's name.
            compose.onNode(hasSetTextAction() and hasText("Lucía Rojas")).assertExists()
            // The phone is typed with spaces, which onPhone keeps, as formRules shows below.
            type("Celular", "912 345 678")
            click("Acepto los términos y condiciones")
            click("Completar registro")
            waitFor(home)
        } finally {
            System.clearProperty("rumbo.googleIdToken")
        }
    }

    @Test fun adminLandsInAdminHomeAndItsButtonOpensThePanel() {
        // The address starts with admin@, and the test expects this account to land in admin mode
        // after sign-in.
        val admin = newAccount("Admin Rumbo", email = "admin@rumbo${System.nanoTime()}.pe")
        val scenario = launch("Ingresar")
        signIn(admin.user.email!!, "clave1234")
        waitFor("Modo administrador")
        waitFor("Administrador · ${admin.user.email}")
        val started = mutableListOf<Intent>()
        // This drains every intent the activity has started since the last look into started, then
        // checks whether any of them targets AdminActivity; generateSequence stops at the first
        // null from nextStartedActivity.
        fun panelOpened() = until {
            scenario.onActivity { a -> generateSequence { shadowOf(a).nextStartedActivity }.forEach { started += it } }
            started.any { it.component?.className == AdminActivity::class.java.name }
        }
        panelOpened() // opened once on entry
        // Clearing the list makes the second check prove that the button opened the panel again,
        // rather than counting the launch on entry.
        started.clear()
        // The button may start disabled, so the test waits until it is enabled before clicking.
        until { compose.onAllNodes(hasText("Abrir panel") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Abrir panel").performClick()
        panelOpened()
        val url = started.first { it.component?.className == AdminActivity::class.java.name }.getStringExtra("url")!!
        // The URL must start with the base URL minus its api/v1/ suffix, followed by
        // panel/entrar/.
        assertTrue(url, url.startsWith(System.getProperty("rumbo.baseUrl").removeSuffix("api/v1/") + "panel/entrar/"))
        // A plain client with no Authorization header gets the admin's greeting, so the URL alone
        // carries what the page needs.
        val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.string()
        assertTrue(page, page.contains("Hola, Admin Rumbo."))
    }

    /** Also issue 12: a stored session starts on home. */
    @Test fun revokedTokenBringsPassengerBackToSignIn() {
        val actor = newAccount("Rita Ramos")
        // A session saved before launch makes the app start on home instead of sign-in.
        runBlocking { container.session.save(actor.token) }
        launch(home)
        waitFor("Rita Ramos") // home has loaded
        // The actor and the app hold the same token, so logging out through the actor's API
        // revokes the app's session on the server.
        runBlocking { actor.api.logout() }
        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNodeWithText("Perfil").performClick()
        waitFor("Ingresa a tu cuenta")
        // Both the in-memory token and the persisted one must end up null.
        until { container.session.currentToken() == null && runBlocking { container.session.load() } == null }
    }

    @Test fun storedDriverModeStartsInDriverMode() {
        // A stored session together with mode "driver" starts the driver screens directly.
        runBlocking { container.session.save(newAccount().token); container.session.saveMode("driver") }
        launch("Maneja en Rumbo")
    }

    @Test fun storedAdminModeStartsInAdminHome() {
        val admin = newAccount("Admin Dos", email = "admin@dos${System.nanoTime()}.pe")
        runBlocking { container.session.save(admin.token); container.session.saveMode("admin") }
        launch("Modo administrador")
        waitFor("Admin Dos")
    }

    /** AuthState's can* flags, the model's input rules and the mode a sign-in leaves stored. */
    @Test fun formRules() {
        // full satisfies all three flags; each assertion below changes one field, and an
        // eight-digit phone is enough to fail canRegister.
        val full = AuthState(name = "Ana", email = "a@b.pe", phoneDigits = "987 654 321", password = "x", terms = true)
        assertTrue(full.canRegister && full.canLogin && full.canCompleteGoogle)
        assertFalse(full.copy(phoneDigits = "98765432").canRegister)
        assertFalse(full.copy(terms = false).canRegister || full.copy(terms = false).canCompleteGoogle)
        assertFalse(full.copy(email = " ").canLogin || full.copy(password = "").canLogin)
        // canCompleteGoogle ignores email and password, but like canRegister it needs the terms
        // accepted.
        assertTrue(full.copy(email = "", password = "").canCompleteGoogle)

        val vm = AuthViewModel(container.api, container.session, app = "passenger")
        // onPhone drops dashes and letters but keeps spaces, so "987-654 321x" becomes "987654
        // 321"; onEmail trims the surrounding spaces.
        vm.onPhone("987-654 321x")
        vm.onEmail("  ana@correo.pe ")
        assertEquals("987654 321", vm.state.value.phoneDigits)
        assertEquals("ana@correo.pe", vm.state.value.email)
        // login and completeGoogle return without starting work when their inputs are missing, so
        // loading stays false.
        vm.login() // no password yet: nothing starts
        vm.completeGoogle() // no Google token kept: nothing starts
        assertFalse(vm.state.value.loading)
        vm.onPassword("secreta")
        // Switching the form mode clears the password typed so far.
        vm.switchTo(AuthState.Mode.REGISTER)
        assertEquals("", vm.state.value.password)

        // A non-admin sign-in turns a stored admin mode into passenger and keeps a driver mode.
        val actor = newAccount()
        // Each pair gives the mode stored before sign-in and the mode expected after it.
        for ((stored, left) in listOf("admin" to "passenger", "driver" to "driver")) {
            runBlocking { container.session.saveMode(stored) }
            val m = AuthViewModel(container.api, container.session, app = "passenger")
            m.onEmail(actor.user.email!!)
            m.onPassword("clave1234")
            m.login()
            // done marks the sign-in as finished, and the stored mode is read only after that.
            until { m.state.value.done }
            assertEquals(left, runBlocking { container.session.loadMode() })
        }
    }

    /**
     * Robolectric builds and creates the messaging service, then hands it a data-only message, the
     * way an incoming push would arrive.
     */
    private fun send(vararg data: Pair<String, String>) = Robolectric.buildService(RumboMessagingService::class.java)
        .create().get().onMessageReceived(RemoteMessage.Builder("rumbo@fcm").setData(mapOf(*data)).build())

    private fun posted(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == title }

    private val arrived = arrayOf("type" to "ride.updated", "ride_id" to "7", "channel" to "rides",
        "title" to "Tu conductor llegó", "body" to "Carlos te espera en un Toyota Yaris blanco.")

    /**
     * This reports the app's process with cached importance, which the service treats as the app
     * being in the background; without it the test runs as if in the foreground.
     */
    private fun inBackground() = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
        ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid(); processName = app.packageName; importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))

    /** In the foreground only chat is posted; in the background every message is. */
    @Test fun dataMessagePostsNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        send(*arrived)
        send("type" to "message", "ride_id" to "42", "channel" to "chat", "title" to "Carlos", "body" to "Ya estoy afuera")
        // In the foreground, only the chat message is posted, on channel chat_alerts; the ride
        // update is not.
        assertEquals(listOf("chat_alerts"), shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.channelId })
        assertEquals("Ya estoy afuera", posted("Carlos").single().extras.getString(Notification.EXTRA_TEXT))

        inBackground()
        send(*arrived)
        // single() asserts there is exactly one notification with this title, so the earlier
        // foreground send added none.
        val n = posted("Tu conductor llegó").single()
        assertEquals("rides", n.channelId)
        assertEquals("Carlos te espera en un Toyota Yaris blanco.", n.extras.getString(Notification.EXTRA_TEXT))
    }

    /** Issue 16: the passenger's home asks for notifications with the location; granted, a ride message shows. */
    @Test fun passengerHomeAsksForNotificationsAndGetsRideMessages() {
        runBlocking { container.session.save(newAccount().token) }
        val scenario = launch(home)
        var asked = emptyArray<String>()
        // Polls the activity's last permission request until the home screen has made one.
        until { scenario.onActivity { a -> shadowOf(a).lastRequestedPermission?.let { asked = it.requestedPermissions } }; asked.isNotEmpty() }
        assertTrue(asked.joinToString(), Manifest.permission.POST_NOTIFICATIONS in asked)
        shadowOf(app).grantPermissions(*asked)
        inBackground()
        send(*arrived)
        assertEquals("Carlos te espera en un Toyota Yaris blanco.", posted("Tu conductor llegó").single().extras.getString(Notification.EXTRA_TEXT))
    }

    /** Issue 16: a revoked token in driver mode brings sign-in with the session cleared and the push token forgotten. */
    @Test fun revokedTokenInDriverModeForgetsThePushToken() {
        val d = approvedDriver("Darío Revocado", online = false)
        runBlocking { container.session.save(d.token); container.session.saveMode("driver") }
        launch("Conéctate para recibir solicitudes")
        // Waits until driver mode has registered this device's push token with the backend.
        until { ShadowFirebaseMessaging.token in backend.deviceTokens(d.user.email!!) }
        val device = ShadowFirebaseMessaging.token
        runBlocking { d.api.logout() }
        // Tapping a driver tab makes an authenticated call, which now fails with the revoked
        // token.
        compose.onNodeWithText("Desempeño").performClick()
        waitFor("Ingresa a tu cuenta")   // both were done before leaving driver mode
        assertNull(container.session.currentToken())
        // A different token now means the old push token was dropped on the device.
        assertNotEquals(device, ShadowFirebaseMessaging.token)
    }

    /** Issue 18: the splash shows the stand-in's brand icon, downloaded and cached (target/screens/splash.png). */
    @Test fun splashShowsTheBrandIcon() {
        // With the test clock paused, the splash stays put until the test moves time forward.
        compose.mainClock.autoAdvance = false
        val scenario = launch()
        // Waits for both the decoded bitmap in memory and the cached file on disk.
        until { BrandIcon.bitmap.value != null && BrandIcon.file(app).exists() }
        compose.mainClock.advanceTimeBy(1_700)   // the brand has faded in
        // The icon is found by its content description, the brand name.
        compose.onNodeWithContentDescription("Acme Rides").assertExists()
        snap(scenario, "splash")
    }
}
