package space.elroria.vpn

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: MainActivity launched by Robolectric (Android's stand-in host) against
 * the backend replacement from stubs/. Prints the texts on screen and writes a screenshot.
 * Run with `mvn -q test -Dtest=AppStart` (not part of the default test run).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = AppDriver.launch()
        app.waitFor("Войти")
        app.settle(500)
        val shot = File(System.getProperty("aura.screenshot", "target/screenshot.png")).absoluteFile
        app.screenshot(shot)
        println("Backend: ${TestBackend.backend.url}")
        println("On screen:")
        app.texts().forEach { println("  $it") }
        println("Screenshot: $shot")
    }
}
