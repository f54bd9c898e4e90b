package com.bellebex.backtrack

import android.graphics.Bitmap
import android.graphics.Canvas
import com.bellebex.backtrack.ui.view.main.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.ServerStandIn

/**
 * The app's start (README): launches MainActivity under Robolectric with the server stand-in on
 * this machine, saves a PNG of the screen it shows and prints its path and texts.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(BacktrackTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        ServerStandIn.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idle(1000)
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/screenshots/start.png").absoluteFile.apply { parentFile!!.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: ${activity.currentFragment.javaClass.simpleName}")
            println("PNG: $png")
            println("Texts: ${root.composeTexts()}")
        } finally {
            ServerStandIn.stop()
        }
    }
}
