/*
 * One process-wide map; putting a new player under a position replaces the earlier entry.
 */
package unnamed

import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * The pager's players, by adapter position.
 */
object PlayerCache {
    val players = HashMap<Int, SimpleExoPlayer>()
}
