/*
 * Picks one gesture per touch. ACTION_DOWN stores the starting brightness, volume and position.
 * The first move past the touch slop fixes the gesture until the next down, and each later move
 * sets the value from those starting points plus the whole drag so far, not in steps. Every event
 * is consumed, so the view gets no clicks of its own.
 */
package unnamed

import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.hd.video.player.ultrahdvideoplayer.activity.VideoPlayerActivity
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The player's gestures. A vertical drag on the left half sets the window brightness, kept as
 * "last_brightness", and on the right half the music volume; a horizontal drag seeks, its full
 * width spanning the video; a tap shows or hides the controller. None of them while locked.
 */
class PlayerTouchListener(
    private val activity: VideoPlayerActivity,
    private val player: SimpleExoPlayer,
    private val playerView: PlayerView,
    private val audioManager: AudioManager
) : View.OnTouchListener {
    private var startX = 0f
    private var startY = 0f
    private var gesture = NONE
    private var startBrightness = 0f
    private var startVolume = 0
    private var startPosition = 0L

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (activity.locked) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                gesture = NONE
                // A negative brightness means the system's; a drag starts from half then.
                startBrightness = activity.window.attributes.screenBrightness.let { if (it < 0) 0.5f else it }
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                startPosition = player.currentPosition
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - startX
                // Upward is positive, so dragging up raises brightness and volume.
                val dy = startY - event.y
                if (gesture == NONE && maxOf(abs(dx), abs(dy)) > ViewConfiguration.get(view.context).scaledTouchSlop)
                    // Horizontal wins only when strictly longer, and the side is judged from where
                    // the touch began.
                    gesture = if (abs(dx) > abs(dy)) SEEK else if (startX < view.width / 2) BRIGHTNESS else VOLUME
                when (gesture) {
                    BRIGHTNESS -> {
                        val attributes = activity.window.attributes
                        // A full-height drag moves brightness by 1; for example, from 0.5,
                        // dragging 400 px up on a 1600 px view gives 0.75, and the floor of 0.01
                        // keeps it a set value.
                        attributes.screenBrightness = (startBrightness + dy / view.height).coerceIn(0.01f, 1f)
                        activity.window.attributes = attributes
                        AppPreferences.preferences.edit().putFloat("last_brightness", attributes.screenBrightness).apply()
                    }
                    VOLUME -> {
                        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // For example, with max 15 and start 5, half the height up gives 5 + 7.5 =
                        // 12.5, which rounds to 13; flags 0 show no volume panel.
                        val volume = (startVolume + dy / view.height * max).roundToInt().coerceIn(0, max)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                    }
                    // Skipped while the duration is unknown; for example, on a 60000 ms clip, 250
                    // px of a 1000 px width seeks 15000 ms past the start position.
                    SEEK -> if (player.duration > 0)
                        player.seekTo((startPosition + (dx / view.width * player.duration).toLong()).coerceIn(0, player.duration))
                }
            }
            // Only a touch that never passed the slop toggles the controller.
            MotionEvent.ACTION_UP -> if (gesture == NONE) {
                if (playerView.isControllerVisible) playerView.hideController() else playerView.showController()
            }
        }
        return true
    }

    private companion object {
        const val NONE = 0
        const val BRIGHTNESS = 1
        const val VOLUME = 2
        const val SEEK = 3
    }
}
