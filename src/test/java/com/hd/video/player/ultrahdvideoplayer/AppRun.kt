/*
 * Helpers that drive the app under Robolectric: they fill the media store from files, start the
 * launcher activity, answer its permission request, and read the rows a RecyclerView lays out.
 * idle and waitFor advance the main looper's clock so posted work runs. The tests fill the media
 * store before starting the app.
 */
package com.hd.video.player.ultrahdvideoplayer

import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import unnamed.MediaStoreProvider
import java.io.DataOutputStream
import java.io.File
import java.time.Duration

// How the start and the tests run the app: the media-store stand-in filled from a folder, the
// launcher's activity started, the storage permission granted as a user grants it.

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun fillMediaStore(folder: File) {
    // Registers MediaStoreProvider under the "media" authority, the one Media.EXTERNAL_CONTENT_URI
    // uses, so the app's content resolver queries reach it.
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    MediaStoreProvider.fill(RuntimeEnvironment.getApplication(), folder)
}

/** Starts the launcher's activity; [grant] answers its storage request (null leaves it unanswered). */
fun startApp(grant: Boolean? = true): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // setup runs create, start, post-create, resume and visible, so the activity has made its
    // permission request by the time answer looks for it.
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    if (grant != null) answer(controller.get(), grant)
    // Three seconds pass the start screen's spinner.
    idle(3)
    return controller
}

/** The user's answer to the storage permission request that the activity made. */
fun answer(activity: Activity, grant: Boolean) {
    // With no request yet, there is nothing to answer.
    val request = shadowOf(activity).lastRequestedPermission ?: return
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Every requested permission gets the same result, granted or denied.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
}

/** Taps the row at [position] of the screen's list, and starts the activity that it asks for. */
fun <T : Activity> tapRow(activity: Activity, position: Int, type: Class<T>): ActivityController<T> {
    row(activity.findViewById(R.id.rec), position).performClick()
    // The click only records the intent; building the activity from that intent is what starts the
    // next screen.
    return Robolectric.buildActivity(type, shadowOf(activity).nextStartedActivity).setup()
}

fun row(list: RecyclerView, position: Int): View {
    // Lays the list out first, since holders exist only for laid-out rows; a row below the 4000 px
    // height gives null, and !! throws.
    rows(list)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Idles the main looper until [done], while the app's background threads work. */
fun waitFor(done: () -> Boolean) {
    // At most 600 tries with 25 ms sleeps, about 15 s of real time, before it fails.
    repeat(600) {
        if (done()) return
        Thread.sleep(25)
        idle()
    }
    throw AssertionError("timed out")
}

/** The text of each row that the list shows, "[ad]" for an ad row. */
fun rows(list: RecyclerView): List<String> {
    // An exact 1080 by 4000 px size lays out every row that fits in that height, and later rows
    // are left out.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
        if (row is com.google.android.gms.ads.NativeAdView) "[ad]" else texts(row).joinToString(" | ")
    }
}

fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** A folder of videos: each name a folder, each count that many short WAV clips, playable by ExoPlayer. */
fun videoTree(root: File, vararg folders: Pair<String, Int>): File {
    // Clip i of a folder lasts i seconds; for example, "e" to 3 gives e-1.mp4 to e-3.mp4 of 1, 2
    // and 3 s.
    for ((name, count) in folders) for (i in 1..count) wav(File(root, "$name/$name-$i.mp4").apply { parentFile.mkdirs() }, i)
    return root
}

/** A mono 16-bit 8 kHz WAV file of [seconds] of silence, whose duration the device reads. */
fun wav(file: File, seconds: Int) {
    ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
    // Two bytes per sample at 8000 samples a second; for example, 2 s gives 32000 data bytes and a
    // RIFF size of 32036.
    val bytes = 16000 * seconds
    // le writes the low size bytes of value, least significant first, as RIFF headers store
    // numbers.
    DataOutputStream(file.outputStream()).use { out ->
        fun le(value: Int, size: Int) = repeat(size) { out.write(value shr (8 * it)) }
        out.writeBytes("RIFF"); le(36 + bytes, 4); out.writeBytes("WAVEfmt "); le(16, 4); le(1, 2); le(1, 2)
        le(8000, 4); le(16000, 4); le(2, 2); le(16, 2); out.writeBytes("data"); le(bytes, 4)
        out.write(ByteArray(bytes))
    }
}
