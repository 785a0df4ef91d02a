package br.com.velririx.m3u

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import coil3.ImageLoader
import coil3.SingletonImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** MainActivity started as the launcher starts it, with [panel] as its reseller panel. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    val panel = TestPanel()
    // A StandardTestDispatcher resumes the app's coroutines on the main thread, as a device does; the default resumes
    // them on the thread that woke them (an IO thread after withContext(Dispatchers.IO)).
    @OptIn(ExperimentalTestApi::class)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    // Sets up Coil before the activity starts, and runs what is left on the main looper once it is closed: Robolectric
    // drops it between tests, and a dropped Compose dispatch leaves Compose busy for ever in the next test (AppNotIdle).
    private val settle = object : ExternalResource() {
        override fun before() = loadImagesOnIo()
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(panel).around(settle).around(compose)

    fun hasText(text: String, substring: Boolean = true): Boolean =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) { hasText(text) }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Texts of the classic views, where the pairing card shows the MAC. */
    fun viewTexts(): List<String> = compose.activity.window.decorView.let { root ->
        buildList {
            fun walk(view: View) {
                if (view is TextView) add(view.text.toString())
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            walk(root)
        }
    }

    fun shownMac(): String? = viewTexts().firstOrNull { MAC.matches(it) }

    fun tree(): String = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().indices
        .joinToString("\n") { compose.onAllNodes(isRoot(), useUnmergedTree = true)[it].printToString(Int.MAX_VALUE) }

    companion object {
        val MAC = Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}")

        /** Coil's AsyncImage runs its pipeline on the composition's dispatcher, the test one here; this sends its
         *  network and decoding to IO threads, as on a device. */
        fun loadImagesOnIo() = SingletonImageLoader.setUnsafe { ImageLoader.Builder(it).interceptorCoroutineContext(Dispatchers.IO).build() }
    }
}
