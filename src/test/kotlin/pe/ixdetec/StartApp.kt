package pe.ixdetec

import org.junit.Test

/**
 * The app's start here (README): MainActivity under Robolectric against the backend stand-in. It
 * goes past the welcome splash, prints the texts on the screen and writes target/screens/start.png.
 * Not part of `mvn test` (surefire runs classes named *Test).
 */
class StartApp : AppTest() {
    @Test fun start() {
        val scenario = launch("Ingresar")
        println("Screen texts:")
        screenTexts().forEach { println("  $it") }
        println("Picture: " + snap(scenario, "start").absolutePath)
    }
}
