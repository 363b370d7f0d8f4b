package unnamed

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.hd.video.player.ultrahdvideoplayer.R
import unnamed.SwipeVideoBinding

class VideoPagerAdapter(
    private val context: Context,
    private val urls: List<String>
) : RecyclerView.Adapter<VideoPagerAdapter.VideoViewHolder>() {
    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {

        // Entries equal to "AD" get no player, so nothing is bound for them.
        if (urls[holder.adapterPosition] != "AD") {
            val sample = holder.binding.playerView
            val url = urls[holder.adapterPosition]
            val urlPosition = holder.adapterPosition
            val pbar = holder.binding.pBar

            // create player
            val u = SimpleExoPlayer.Builder(sample.getContext()).build()
            // Players are prepared without starting, and the single item loops until paused.
            u.setPlayWhenReady(false)
            u.setRepeatMode(Player.REPEAT_MODE_ONE)
            sample.setUseController(true)
            val rx: PlayerViewDataSourceFactory = PlayerViewDataSourceFactory(sample)
            val de: ProgressiveMediaSource.Factory = ProgressiveMediaSource.Factory(rx)
            // Each entry is a bare name, so "clip" resolves to ".../videos/clip.mp4".
            val media: MediaSource = de.createMediaSource(
                MediaItem.fromUri(Uri.parse("https://media.example/videos/$url.mp4"))
            )
            u.setMediaSource(media)
            u.prepare()
            sample.setPlayer(u)

            // Players are keyed by adapter position, so binding a position again replaces its
            // earlier entry.
            if (PlayerCache.players.containsKey(urlPosition))
                PlayerCache.players.remove(urlPosition)

            PlayerCache.players[urlPosition] = u

            // This runs after setPlayer, so the non-null assertion holds.
            sample.getPlayer()!!.addListener(PlayerStateListener(sample, pbar))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val binding = SwipeVideoBinding.bind(
            LayoutInflater.from(context).inflate(
                R.layout.swipe_video,
                parent,
                false
            )
        )


        return VideoViewHolder(binding.root)
    }

    /**
     * Releases whichever player is cached under the holder's current position, if any.
     */
    override fun onViewRecycled(holder: VideoViewHolder) {
        holder.let { playerHolder ->
            val position = playerHolder.adapterPosition
            val player = PlayerCache.players[position]

            player?.release()
        }
    }

    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val binding: SwipeVideoBinding

        init {
            binding = SwipeVideoBinding.bind(itemView)
        }
    }

    override fun getItemCount(): Int {
        return urls.size
    }
}
