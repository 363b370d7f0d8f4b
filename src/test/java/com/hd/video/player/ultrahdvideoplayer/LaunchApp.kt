/*
 * Runs the app on a real folder of videos named by a system property, and prints the toolbar title
 * and each row, with ads shown as "[ad]".
 */
package com.hd.video.player.ultrahdvideoplayer

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: the app as the launcher starts it, on the videos below -Dvideos=DIR, with the storage
 * permission granted; prints the screen once its 3 s spinner is over. Kept out of `mvn test`:
 *   mvn -q test -Dtest=LaunchApp -Dvideos=DIR
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        // Fails at once, with the command hint, when the property is missing.
        fillMediaStore(File(System.getProperty("videos") ?: error("give the folder of videos: -Dvideos=DIR")))
        val activity = startApp().get()
        println("== " + activity.findViewById<Toolbar>(R.id.toolbar2).title)
        rows(activity.findViewById<RecyclerView>(R.id.rec)).forEach { println("   $it") }
    }
}
