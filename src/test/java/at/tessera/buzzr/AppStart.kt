package at.tessera.buzzr

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here: the intro runs through, the host plays as a
 * guest and skips the practice, two players sit down, and the window is saved as
 * target/buzzr.png. Run it with the stand-ins: `stubs/run mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val activity = startToSetup(null, "Ann", "Ben")
        passMain(2)
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/buzzr.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Buzzr's window: target/buzzr.png (${activity.texts().joinToString(" | ")})")
    }
}
