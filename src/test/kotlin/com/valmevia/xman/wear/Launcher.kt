/*
 * Runs MainActivity once inside Robolectric with native graphics and renders it on a 454-pixel
 * square screen. It sets the activity up through its lifecycle and prints the text of every shown
 * view, depth first. It then measures, lays out and draws the decor view into a bitmap and saves
 * that as a PNG.
 */
package com.valmevia.xman.wear

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: Robolectric is the Android host. Launches MainActivity through its
 * lifecycle, prints the texts now on screen and writes the screen to target/watch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun launch() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        printTexts(screen)
        // Both sides are fixed at 454 px with EXACTLY, so the decor view cannot pick its own size.
        // Measure has to run before layout, and layout before draw.
        val size = View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY)
        screen.measure(size, size)
        screen.layout(0, 0, 454, 454)
        val bitmap = Bitmap.createBitmap(454, 454, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/watch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/watch.png")
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is not visible, so a hidden view ends
        // the walk for its whole subtree.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
