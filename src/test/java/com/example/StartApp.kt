/*
 * Launches MainActivity once, dumps every text on the opening screen, then renders the window to a
 * PNG. Native graphics mode makes Robolectric actually draw pixels, so the screenshot is not
 * blank. The tree walk and the screenshot both run after Compose is idle, so they capture the same
 * settled frame.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README.md): launches MainActivity under Robolectric with the stand-ins of
 * stubs/, prints the texts of the opening screen and saves a screenshot to target/start-screen.png.
 * Left out of the test run by the pom; `mvn test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(DeviceSetup()).around(compose)

    @Test
    fun start() {
        // Waits for Compose to settle before the tree is read, so the texts printed are from a
        // finished frame.
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        // Walks depth-first through the unmerged tree, so texts are printed in tree order and
        // child texts are not folded into their parents.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== Aegis Triage, opening screen ==")
        texts.forEach { println(it) }

        val view = compose.activity.window.decorView
        // Sized from the decor view, so the image covers the whole window at the configured xxhdpi
        // density.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // This relative path resolves against the working directory the test runs in.
        val file = File("target/start-screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
