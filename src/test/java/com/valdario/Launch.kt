/*
 * Finds the package's launcher activity in the manifest as a phone's launcher would, and starts it
 * with the same intent. Then it idles the main looper, draws the window's decor view into a bitmap
 * and writes that bitmap as a PNG under target.
 */
package com.valdario

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a phone's launcher does, with Robolectric as the host, and writes a picture of
 * the first screen to target/launch.png. Run: mvn test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // Runs the androidx.startup initializers, as the app process would on start.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // The !! fails if the manifest declares no activity for MAIN with the LAUNCHER category in
        // this package.
        val launcher = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(context, launcher.name)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.name) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Idling runs the work the activity posted during setup before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // The bitmap takes the decor view's size after setup. NATIVE graphics mode draws real
        // pixels into it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/launch.png").absoluteFile
        // PNG is lossless, and Android ignores the quality argument for it.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${launcher.name}: $file")
    }
}
