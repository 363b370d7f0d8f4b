/*
 * Binds each list item to its own ExoPlayer that streams a progressive .mp4 built from the item's
 * string. Items equal to "AD" get no player. Each player is stored in PlayerCache.players, keyed
 * by adapter position. When a view is recycled, the player stored under that position is looked up
 * there and released. Binding must therefore happen before recycling for a given position.
 */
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

class VideoPagerAdapter(
    private val context: Context,
    private val urls: List<String>
) : RecyclerView.Adapter<VideoPagerAdapter.VideoViewHolder>() {
    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {

        // Items equal to "AD" skip all player setup, so no cache entry is written for their
        // position.
        if (urls[holder.adapterPosition] != "AD") {
            val playerView = holder.binding.playerView
            val url = urls[holder.adapterPosition]
            val urlPosition = holder.adapterPosition
            val progressBar = holder.binding.pBar

            // create player
            val player = SimpleExoPlayer.Builder(playerView.getContext()).build()
            // Playback waits for an explicit start, and the single item loops forever.
            player.setPlayWhenReady(false)
            player.setRepeatMode(Player.REPEAT_MODE_ONE)
            playerView.setUseController(true)
            val dataSourceFactory: PlayerViewDataSourceFactory = PlayerViewDataSourceFactory(playerView)
            val mediaSourceFactory: ProgressiveMediaSource.Factory = ProgressiveMediaSource.Factory(dataSourceFactory)
            // The item string becomes the file name, so "abc" resolves to abc.mp4 under the fixed
            // videos path.
            val media: MediaSource = mediaSourceFactory.createMediaSource(
                MediaItem.fromUri(Uri.parse("https://media.example/videos/$url.mp4"))
            )
            player.setMediaSource(media)
            player.prepare()
            playerView.setPlayer(player)

            // The cache keeps one player per position, so a rebind of the same position replaces
            // the earlier entry.
            if (PlayerCache.players.containsKey(urlPosition))
                PlayerCache.players.remove(urlPosition)

            PlayerCache.players[urlPosition] = player

            // The listener gets the view and progress bar so it can react to player state changes.
            playerView.getPlayer()!!.addListener(PlayerStateListener(playerView, progressBar))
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

    override fun onViewRecycled(holder: VideoViewHolder) {
        holder.let { playerHolder ->
            val position = playerHolder.adapterPosition
            // The player is found by the same adapter position used as the key when binding.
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
