/*
 * Builds a fresh DefaultDataSourceFactory on every call, with a user agent made from the view's
 * current context and package name, and returns one data source from it.
 */
package unnamed

import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 * Data sources for a pager's player, made on its view's context.
 */
class PlayerViewDataSourceFactory(private val playerView: PlayerView) : DataSource.Factory {
    override fun createDataSource(): DataSource =
        DefaultDataSourceFactory(playerView.context, Util.getUserAgent(playerView.context, playerView.context.packageName))
            .createDataSource()
}
