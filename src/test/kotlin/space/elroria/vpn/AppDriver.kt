package space.elroria.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import backend.Backend
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import space.elroria.vpn.core.AuraVpnService
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import space.elroria.vpn.core.Core
import space.elroria.vpn.core.Store
import space.elroria.vpn.core.VpnState
import space.elroria.vpn.ui.AppViewModel

/** The backend replacement from stubs/, one per test class loader, started before Api is first read. */
object TestBackend {
    val backend: Backend by lazy { Backend.start() }
}

/**
 * Drives MainActivity under Robolectric as a user would: reads the texts on screen from Compose
 * semantics (every window, dialogs included), taps, types, goes back.
 */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
class AppDriver(var controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

    /**
     * Runs what is due on the main looper, moving its clock on by [ms], then lays Compose out as a
     * drawn frame would (Robolectric draws no frames).
     */
    fun idle(ms: Long = 16) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        runStartedServices()
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The VPN service as the host runs it: one instance, created on the first start. */
    var vpn: ServiceController<AuraVpnService>? = null

    /** Does the host's part: hands each intent the app started to the service, and destroys a service that stopped itself. */
    fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val service = vpn ?: Robolectric.buildService(AuraVpnService::class.java, intent).create().also { vpn = it }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        val running = vpn ?: return
        if (shadowOf(running.get()).isStoppedBySelf) {
            running.destroy()
            vpn = null
        }
    }
    private var startId = 0

    private fun roots(): List<RootForTest> {
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = synchronized(WindowManagerGlobal.getInstance()) { ArrayList(field.get(WindowManagerGlobal.getInstance()) as List<View>) }
        val found = mutableListOf<RootForTest>()
        fun walk(v: View) {
            if (v is RootForTest) found += v
            else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        views.filter { it.isAttachedToWindow }.forEach(::walk)
        return found
    }

    fun nodes(merged: Boolean = true): List<SemanticsNode> =
        roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes(merged = false).flatMap { it.words() }

    fun screen(): String = texts().joinToString(" | ")

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /**
     * Idles until [condition] holds, moving looper time on by [stepMs] a round (big steps let the
     * app's timed polls come round), failing with the screen's texts after [timeoutMs].
     */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, stepMs: Long = 16, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle(stepMs)
            if (runCatching(condition).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${screen()}")
            Thread.sleep(10)
        }
    }

    fun waitFor(text: String, timeoutMs: Long = 15_000) = waitUntil("\"$text\"", timeoutMs) { shows(text) }

    /** Lets the app run for [ms] of real and looper time. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
    }

    private fun clickable(text: String): SemanticsNode? {
        val all = nodes().filter { SemanticsActions.OnClick in it.config }
        return all.lastOrNull { n -> n.words().any { it == text } } ?: all.lastOrNull { n -> n.words().any { it.contains(text) } }
    }

    /** Taps the clickable element that shows [text] (the exact text first, else a part of one). */
    fun tap(text: String) {
        waitUntil("a button \"$text\"") { clickable(text)?.let { it.config[SemanticsActions.OnClick].action != null && it.isEnabled() } == true }
        clickable(text)!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun enabled(text: String): Boolean = clickable(text)?.isEnabled() == true

    private fun SemanticsNode.isEnabled() = SemanticsProperties.Disabled !in config

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        fun field() = nodes().firstOrNull { n ->
            SemanticsActions.SetText in n.config && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        }
        waitUntil("a field \"$label\"") { field() != null }
        field()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Finishes this activity and starts MainActivity again in the same process, with the same app data. */
    fun restart(): AppDriver {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return this
    }

    fun screenshot(file: File) {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /**
         * An empty preferences store. The app's store is one per process: the first call in a test
         * drops the one an earlier test left (it may wait for ever on that test's main looper), a
         * later call in the same test clears it.
         */
        fun freshStore() {
            val app = RuntimeEnvironment.getApplication()
            if (app === storeOwner) {
                runBlocking { Store.raw(app).edit { it.clear() } }
                return
            }
            storeOwner = app
            val delegate = Class.forName("space.elroria.vpn.core.StoreKt").getDeclaredField("dataStore\$delegate")
                .apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
        private var storeOwner: android.app.Application? = null

        /**
         * Starts the backend, clears what an earlier test in this process left (stored settings,
         * the tunnel state), and launches MainActivity.
         */
        fun launch(keepData: Boolean = false): AppDriver {
            TestBackend.backend
            val app = RuntimeEnvironment.getApplication()
            if (!keepData) freshStore()
            Core.stop()
            VpnState.disconnected()
            reviveComposeDispatcher()
            // Animations off, as the device setting does: here each frame moves the looper clock on
            // at once, so an endless one (the busy ring) would race it by minutes inside one idle().
            Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
            // lifecycle keeps the first Application it met in a static; this test's one is to be used.
            androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)

            return AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.idle() }
        }

        /** Launches MainActivity on an empty store that holds [token], as signing in leaves it: the app starts on home. */
        fun launchSignedIn(token: String): AppDriver {
            freshStore()
            runBlocking { Store.setToken(RuntimeEnvironment.getApplication(), token) }
            return launch(keepData = true)
        }
    }
}

/**
 * Robolectric empties the main looper between tests. A Compose dispatch still queued there when a
 * test ends (a running timer, a reply still arriving) is lost, and AndroidUiDispatcher, whose flags
 * then say one is scheduled, never posts again: no later test in the process would recompose.
 * Running its callback once (as a frame) clears the flags.
 */
fun reviveComposeDispatcher() {
    val main = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
    val callback = main.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main)
    (callback as android.view.Choreographer.FrameCallback).doFrame(System.nanoTime())
}

/**
 * Ends the activity (its screens' loops, such as the chat poll, stop) and runs what that leaves on
 * the main looper. Call it after each test (@After): seen here, a test that ended with the activity
 * alive and work queued (or destroyed without this run) left every later test in the same JVM with
 * an empty screen, Compose recomposing nothing although the view model was ready.
 */
fun AppDriver.finish() {
    controller.pause().stop().destroy()
    settle(200)
}
