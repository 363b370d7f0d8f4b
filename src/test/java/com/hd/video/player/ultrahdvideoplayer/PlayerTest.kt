/*
 * Robolectric tests drive VideoPlayerActivity as a user would and check the player and views it
 * ends up with. Each test builds the activity from an intent and runs it through setup(). The
 * intent is either the list and position extras that play() or the video list sends, or an
 * ACTION_VIEW intent with a file or content URI. ExoPlayer prepares media on its own playback
 * thread, so tests that need a duration or track info first wait with waitFor. idle() lets
 * main-looper callbacks, such as title updates, run before an assertion.
 */
package com.hd.video.player.ultrahdvideoplayer

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.hd.video.player.ultrahdvideoplayer.activity.VideoListActivity
import com.hd.video.player.ultrahdvideoplayer.activity.VideoPlayerActivity
import com.hd.video.player.ultrahdvideoplayer.model.VideoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import unnamed.AppPreferences
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** The player on a list of three clips, p-1 .. p-3, from the one at [position]. */
    private fun play(position: Int = 0): ActivityController<VideoPlayerActivity> {
        // Three clips named p-1.wav to p-3.wav are written into the rule's temporary folder, which
        // JUnit deletes after each test.
        val clips = (1..3).map { File(tmp.root, "p-$it.wav").also { file -> wav(file, 3) } }
        // Duration and size are fixed text, not read from the files; the list is an ArrayList so
        // that it travels as a Serializable extra.
        val list = ArrayList(clips.map { VideoItem(it.name, "0:03", "48 kB", it.absolutePath) })
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra("list", list).putExtra("position", position)
        // setup() creates, starts and resumes the activity and makes its window visible.
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
    }

    private fun title(activity: VideoPlayerActivity) = activity.findViewById<TextView>(R.id.title).text.toString()

    private fun view(activity: VideoPlayerActivity, id: Int) = activity.findViewById<View>(id)

    /**
     * Sends a whole gesture as three events sharing one timestamp: down at the start point, a
     * single move straight to the end point, and up there. A drag of zero distance therefore reads
     * as a tap.
     */
    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, fromX, fromY), Triple(MotionEvent.ACTION_MOVE, toX, toY), Triple(MotionEvent.ACTION_UP, toX, toY)))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    @Test
    fun playsTheTappedVideoOfTheListAndItsTitleFollowsThePlaylist() {
        fillMediaStore(videoTree(tmp.newFolder(), "m" to 3))
        val videos = tapRow(startApp().get(), 0, VideoListActivity::class.java).get()
        // Index 1 is the second video, m-2.mp4. Robolectric only records the started intent, so
        // the next line starts the player from it.
        row(videos.findViewById(R.id.rec), 1).performClick()
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(videos).nextStartedActivity).setup().get()
        // All three of the folder's videos make up the timeline, and playback starts at the tapped
        // one.
        assertEquals(3, activity.player.currentTimeline.windowCount)
        assertEquals(1, activity.player.currentWindowIndex)
        assertTrue(activity.player.playWhenReady)
        assertEquals("m-2.mp4", title(activity))
        activity.player.seekTo(2, 0)
        // The title follows the current window through player callbacks posted to the main looper,
        // which must run before the title is read.
        idle()
        assertEquals("m-3.mp4", title(activity))
        activity.player.seekTo(1, 0)
        idle()
        assertEquals("m-2.mp4", title(activity))
    }

    @Test
    fun opensAVideoThatAnotherAppHandsIt() {
        val file = File(tmp.root, "holiday.mp4").also { wav(it, 1) }
        val byFile = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
        assertEquals("holiday.mp4", title(byFile))
        assertEquals(1, byFile.player.currentTimeline.windowCount)

        fillMediaStore(tmp.root)
        // holiday.mp4 is the only file in the folder, so it is expected to be row 1 of the store.
        // The title must come from the store's display name, not from the URI's last segment, 1.
        val uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")
        val byProvider = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        assertEquals("holiday.mp4", title(byProvider))
        // Waits until the player has prepared the clip through the content URI and reports its
        // length of 1000 ms.
        waitFor { byProvider.player.duration == 1000L }
    }

    @Test
    fun restoresTheLastBrightnessAndSpeed() {
        // commit() writes before the activity is built, so its start reads these values.
        AppPreferences.preferences.edit().putFloat("last_brightness", 0.3f).putFloat("last_speed", 1.5f).commit()
        val activity = play().get()
        assertEquals(0.3f, activity.window.attributes.screenBrightness)
        assertEquals(1.5f, activity.player.playbackParameters.speed)
    }

    @Test
    fun lockHidesTheControlsUntilUnlockOrPause() {
        val controller = play()
        val activity = controller.get()
        view(activity, R.id.lock).performClick()
        // Locked, the bottom controls are hidden but keep their space, only the unlock button
        // shows, and back is ignored.
        assertEquals(View.INVISIBLE, view(activity, R.id.bottom_control).visibility)
        assertEquals(View.VISIBLE, view(activity, R.id.unlock).visibility)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        view(activity, R.id.unlock).performClick()
        assertFalse(activity.locked)
        assertEquals(View.VISIBLE, view(activity, R.id.top_control).visibility)

        view(activity, R.id.lock).performClick()
        // Pausing the activity clears the lock and saves it as false; the default of true makes
        // the check fail if the key was never written.
        controller.pause()
        assertFalse(activity.locked)
        assertEquals(View.VISIBLE, view(activity, R.id.center_left_control).visibility)
        assertFalse(AppPreferences.preferences.getBoolean("lock", true))
    }

    @Test
    fun resizeCyclesFitFillZoom() {
        val activity = play().get()
        val playerView = view(activity, R.id.playerView) as PlayerView
        val button = view(activity, R.id.exo_crop) as ImageButton
        // Each click records the resize mode and the drawable resource the button's icon came
        // from. The third click is back at FIT, so the cycle is fill, zoom, fit.
        val modes = (1..3).map { button.performClick(); playerView.resizeMode to shadowOf(button.drawable).createdFromResId }
        assertEquals(listOf(AspectRatioFrameLayout.RESIZE_MODE_FILL to R.drawable.fit, AspectRatioFrameLayout.RESIZE_MODE_ZOOM to R.drawable.zoom,
            AspectRatioFrameLayout.RESIZE_MODE_FIT to R.drawable.full), modes)
    }

    @Test
    fun audioTrackSubtitlesRotateAndBack() {
        val controller = play()
        val activity = controller.get()
        val selector = activity.player.trackSelector as DefaultTrackSelector
        // The track dialog needs the mapped track info, which exists only once the player has read
        // the clip's tracks.
        waitFor { activity.mappedTrackInfo != null }
        view(activity, R.id.audio).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains("Audio Track"))
        val none = ArrayList<View>().also { dialog.window!!.decorView.findViewsWithText(it, "None", View.FIND_VIEWS_WITH_TEXT) }
        none.single().performClick()
        dialog.findViewById<View>(android.R.id.button1).performClick()
        idle()
        // button1 is the positive button, which applies None; renderer 1 is audio in ExoPlayer's
        // default order of video, audio, text.
        assertTrue(selector.parameters.getRendererDisabled(1))

        view(activity, R.id.subtitle).performClick()
        // The subtitle button toggles the text renderer alone and leaves the audio choice from the
        // dialog in place.
        assertTrue(selector.parameters.getRendererDisabled(2))
        assertTrue(selector.parameters.getRendererDisabled(1))
        view(activity, R.id.subtitle).performClick()
        assertFalse(selector.parameters.getRendererDisabled(2))

        view(activity, R.id.rotate).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        view(activity, R.id.back).performClick()
        assertTrue(activity.isFinishing)
        controller.destroy()
        // Destroying releases the player, so its playback thread should end; join waits up to five
        // seconds for that.
        activity.player.playbackLooper.thread.join(5000)
        assertFalse(activity.player.playbackLooper.thread.isAlive)
    }

    @Test
    fun gesturesSetBrightnessVolumeAndPositionAndToggleTheControls() {
        val activity = play().get()
        waitFor { activity.player.duration > 0 }
        // Paused at the start, the position can only move through the seek gesture, and the volume
        // is set next to a known level of 0.
        activity.player.playWhenReady = false
        activity.player.seekTo(0, 0)
        val playerView = view(activity, R.id.playerView) as PlayerView
        val (w, h) = playerView.width.toFloat() to playerView.height.toFloat()
        val audio = activity.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)

        // A drag upward by a quarter of the height on the left half should set brightness to 0.75
        // and save it as last_brightness.
        drag(playerView, w / 4, h * 3 / 4, w / 4, h / 2)
        assertEquals(0.75f, activity.window.attributes.screenBrightness, 0.01f)
        assertEquals(0.75f, AppPreferences.preferences.getFloat("last_brightness", 0f), 0.01f)
        // A drag upward by half the height on the right half should put the music volume within
        // one step of half its maximum.
        drag(playerView, w * 3 / 4, h * 3 / 4, w * 3 / 4, h / 4)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2.0, audio.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble(), 1.0)
        // A drag rightward by half the width should seek to half the duration, within 100 ms.
        drag(playerView, w / 4, h / 2, w * 3 / 4, h / 2)
        assertEquals(activity.player.duration / 2.0, activity.player.currentPosition.toDouble(), 100.0)
        val shown = playerView.isControllerVisible
        // A drag of no distance counts as a tap and shows or hides the controller.
        drag(playerView, w / 2, h / 2, w / 2, h / 2)
        assertNotEquals(shown, playerView.isControllerVisible)

        view(activity, R.id.lock).performClick()
        // While locked, a brightness drag and a tap change nothing: brightness stays 0.75 and the
        // controller keeps its toggled state.
        drag(playerView, w / 4, h * 3 / 4, w / 4, h / 4)
        drag(playerView, w / 2, h / 2, w / 2, h / 2)
        assertEquals(0.75f, activity.window.attributes.screenBrightness, 0.01f)
        assertNotEquals(shown, playerView.isControllerVisible)
    }
}
