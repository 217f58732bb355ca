/*
 * Runs as one JUnit method: the Compose rule starts MainActivity, and once the main thread is idle
 * the semantics tree supplies the texts and the decor view supplies the pixels.
 */
package com.garravik.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric hosts the app, which launches the real MainActivity from
 * the manifest; the texts on screen are printed and the screen is written to target/screen.png.
 * Not a test: its name keeps surefire from picking it up unless -Dtest names it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        app.waitForIdle()
        // The match-all matcher fetches every node of the merged tree; a node's editable text, if
        // it has one, prints before its Text entries.
        app.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
            .flatMap { listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) + it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .forEach { println("screen: $it") }
        val view = app.activity.window.decorView
        // Sized from the laid-out decor view; createBitmap throws for a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, so target must exist or outputStream
        // throws; PNG is lossless and ignores the quality of 100.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: written to target/screen.png")
    }
}
