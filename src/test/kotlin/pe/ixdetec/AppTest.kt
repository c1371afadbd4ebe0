package pe.ixdetec

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Geocoder
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import pe.ixdetec.core.location.AddressSearch
import pe.ixdetec.passenger.MainActivity
import pe.ixdetec.passenger.PassengerApp
import stubs.backend.BackendStub
import stubs.device.ShadowFirebaseMessaging
import stubs.device.ShadowGeocoder
import stubs.device.ShadowLocationServices
import stubs.device.ShadowMapView
import stubs.device.ShadowMapsApiSettings

/**
 * Runs the app under Robolectric against the backend stand-in, which starts once per test class
 * before the Application reads `rumbo.baseUrl`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    shadows = [ShadowLocationServices::class, ShadowFirebaseMessaging::class, ShadowMapView::class, ShadowMapsApiSettings::class,
        ShadowGeocoder::class],
    qualifiers = "w360dp-h800dp",
)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    val app: PassengerApp get() = ApplicationProvider.getApplicationContext()
    val container get() = app.container

    @Before fun clearSession() = runBlocking { container.session.clear() }

    /**
     * Compose's test dispatcher is unconfined, so an effect resumes on OkHttp's thread after a call
     * (on a phone it resumes on the main thread); lifecycle and navigation then take it as main.
     */
    @Before fun mainThread() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        override fun executeOnDiskIO(r: Runnable) = r.run()
        override fun postToMainThread(r: Runnable) = r.run()
        override fun isMainThread() = true
    })

    @After fun realThreads() = ArchTaskExecutor.getInstance().setDelegate(null)

    fun grantLocation() = shadowOf(app as Application).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts MainActivity and waits until [text] shows (the splash is passed by the test clock). */
    fun launch(text: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it; if (text != null) waitFor(text) }

    /** A screen left open (a focused field, say) would keep the next test's start from going idle. */
    @After fun closeScreens() = scenarios.forEach { it.close() }

    /**
     * Waits until [text] shows. With [pollMs], a screen's poll interval, the main looper's clock moves on by it
     * at each look, so the screen's poll runs as on a phone and the wait doesn't lean on a realtime poke alone.
     */
    fun waitFor(text: String, substring: Boolean = true, timeoutMs: Long = 15_000, pollMs: Long = 0) {
        try {
            compose.waitUntil(timeoutMs) {
                if (pollMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pollMs))
                compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true)
                    .fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" not shown; the screen shows: ${screenTexts()}", e)
        }
    }

    /** The texts on screen, in tree order. */
    fun screenTexts(): List<String> = compose.onAllNodes(isRoot(), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { texts(it) }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) }) +
            node.children.flatMap { texts(it) }

    /** Draws the activity's window into target/screens/[name].png. */
    fun snap(scenario: ActivityScenario<MainActivity>, name: String): File {
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return file
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The geocoder stand-in behind the app's address search. */
    fun geocoder(): ShadowGeocoder = Shadow.extract(AddressSearch::class.java.getDeclaredField("geocoder")
        .apply { isAccessible = true }.get(container.addressSearch) as Geocoder)

    companion object {
        lateinit var backend: BackendStub

        @BeforeClass @JvmStatic fun startBackend() {
            backend = BackendStub()
            System.setProperty("rumbo.baseUrl", backend.start())
        }

        @AfterClass @JvmStatic fun stopBackend() = backend.close()
    }
}
