package br.com.velririx.m3u

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * Starts the app for a person: MainActivity under Robolectric, driven by the ';'-separated commands of
 * -Dcommands, or by lines of standard input when that is empty. Commands: click <text>, type <text>,
 * back, wait <ms>, tree, shot <file.png>, sh <shell command> ({mac} is the last MAC shown), restart, quit.
 * -Dvelririx.screen takes Robolectric qualifiers (a phone by default), -Dvelririx.tv=true makes it a TV.
 */
object AppRunner {
    /** Pictures need Robolectric's native graphics, which it ships for x86 machines only; they are switched on only
     *  when a session asks for pictures (a `shot` command or -Dvelririx.pictures=true). */
    val pictures = System.getProperty("os.arch") in setOf("amd64", "x86_64") &&
        (System.getProperty("velririx.pictures") == "true" || System.getProperty("commands").orEmpty().split(';').any { it.trim().startsWith("shot ") })

    @JvmStatic fun main(args: Array<String>) {
        if (pictures) System.setProperty("robolectric.graphicsMode", "NATIVE")
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(AndroidJUnit4::class)
class AppSession {
    // The app's coroutines resume on the main thread, as on a device (see AppTest).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test fun session() {
        val screen = System.getProperty("velririx.screen").orEmpty().ifBlank { "w411dp-h891dp-xxhdpi" }
        val tv = System.getProperty("velririx.tv") == "true"
        RuntimeEnvironment.setQualifiers(if (tv) "$screen-television" else screen)
        AppTest.loadImagesOnIo()
        if (AppRunner.pictures) {
            // Native graphics set up their JNI constants (classes looked up by name) on first use. On an image loader's
            // thread that a cancelled load has interrupted the lookup fails and aborts the process, so the classes are
            // loaded and the constants set up here, on the main thread.
            listOf("io.FileDescriptor", "nio.Buffer", "nio.ByteBuffer", "nio.CharBuffer", "nio.DoubleBuffer", "nio.FloatBuffer",
                "nio.IntBuffer", "nio.LongBuffer", "nio.ShortBuffer").forEach { Class.forName("java.$it", true, javaClass.classLoader) }
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocateDirect(4))
        }
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        var mac = ""
        val given = System.getProperty("commands").orEmpty()
        val commands = if (given.isNotBlank()) given.split(';').asSequence() else generateSequence { readLine() }
        for (line in commands.map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            viewTexts(activity.window.decorView).firstOrNull { AppTest.MAC.matches(it) }?.let { mac = it }
            val argument = line.substringAfter(' ', "")
            when (line.substringBefore(' ')) {
                "click" -> compose.onAllNodes(hasText(argument, substring = true) or hasContentDescription(argument, substring = true))[0].performClick()
                "type" -> compose.onAllNodes(hasSetTextAction())[0].performTextInput(argument)
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> repeat((argument.toLongOrNull() ?: 1000L).div(100).toInt()) {
                    compose.mainClock.advanceTimeBy(100)
                    Thread.sleep(10)
                }
                "tree" -> println(tree(activity.window.decorView))
                "shot" -> if (!AppRunner.pictures) println("no picture: pictures need -Dvelririx.pictures=true on an x86 machine (Robolectric's native graphics)")
                    else shot(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView, File(argument))
                "restart" -> {
                    // As a person reopening the app: the files, database and preferences stay.
                    scenario.close()
                    scenario = ActivityScenario.launch(MainActivity::class.java)
                    scenario.onActivity { activity = it }
                }
                "sh" -> {
                    val process = ProcessBuilder("bash", "-c", argument.replace("{mac}", mac)).redirectErrorStream(true).start()
                    print(process.inputStream.bufferedReader().readText())
                    process.waitFor()
                }
                "quit" -> break
                else -> println("unknown command: $line")
            }
            compose.waitForIdle()
        }
        scenario.close()
    }

    private fun tree(decor: View): String =
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().indices
            .joinToString("\n") { compose.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE) } +
            "\nViews: " + viewTexts(decor).filter { it.isNotBlank() }

    private fun viewTexts(root: View): List<String> = buildList {
        fun walk(view: View) {
            if (view is TextView) add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
    }

    private fun shot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.absolutePath}")
    }
}
