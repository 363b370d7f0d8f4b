/*
 * Reacts only to playback state changes: the bar shows while buffering and is removed from layout
 * (GONE) for every other state, such as ready, ended or idle.
 */
package unnamed

import android.view.View
import android.widget.ProgressBar
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

/**
 * Shows the progress bar over a pager's player while it buffers.
 */
class PlayerStateListener(private val playerView: PlayerView, private val progressBar: ProgressBar) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        progressBar.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
    }
}
