/*
 * Each callback first asks whether the owning screen has asked to leave, and logs under "player"
 * or "video" with the "full" type. A failed load or a closed ad ends the screen only while it is
 * leaving; otherwise the loaded ad just waits.
 */
package unnamed

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.hd.video.player.ultrahdvideoplayer.activity.VideoListActivity
import com.hd.video.player.ultrahdvideoplayer.activity.VideoPlayerActivity

/**
 * The interstitial listener of the video list and the player. It logs the ad's events, shows an
 * ad that loads while the user is leaving, and finishes the screen once that ad closes or fails.
 */
class InterstitialListener(private val activity: Activity) : AdListener() {
    private val screen = if (activity is VideoPlayerActivity) "player" else "video"

    /**
     * Any other activity type counts as not leaving.
     */
    private fun leaving(): Boolean =
        (activity as? VideoPlayerActivity)?.exitRequested ?: (activity as? VideoListActivity)?.exitRequested ?: false

    override fun onAdLoaded() {
        // Back again, now with the ad loaded, shows it.
        if (leaving()) activity.onBackPressed()
        AnalyticsLogger.logEvent(screen, "full", "true", "response")
    }

    override fun onAdClosed() {
        // Finishing waits for the ad's close, so the screen ends only after the ad has been
        // dismissed.
        if (leaving()) activity.finish()
    }

    override fun onAdClicked() {
        AnalyticsLogger.logEvent(screen, "full", "", "click")
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        if (leaving()) activity.finish()
        AnalyticsLogger.logEvent(screen, "full", "false", "response")
    }

    override fun onAdImpression() {
        AnalyticsLogger.logEvent(screen, "full", "", "impression")
    }
}
