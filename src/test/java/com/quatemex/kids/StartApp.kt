package com.quatemex.kids

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in Robolectric from its manifest's launcher entry, prints the texts of
 * the first screen and saves it as target/start-screen.png. Run with `mvn -B test -Dtest=StartApp`.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    // Frames run on the test thread: with the default unconfined dispatcher the start screen's check,
    // ending on the IO dispatcher, could lay out there while the screen is drawn.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test fun start() {
        resetAppState()
        val context: Context = ApplicationProvider.getApplicationContext()
        useHomeServer(context)
        val scenario = ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName))
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()

        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
                node.children.flatMap { texts(it) }
        println("== ${context.getString(R.string.app_name)}: first screen ==")
        compose.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false)
            .flatMap { texts(it) }.filter { it.isNotBlank() }.forEach { println(it) }

        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== saved ${file.absolutePath} ==")
        }
    }
}
