/*
 * Each binding class takes its views from a root by id in bind, and inflate first inflates the
 * layout without a parent unless noted. The constructors are private, so the companions are the
 * only way to make one. bind casts the root to the class's root type, so a layout with another
 * root type throws ClassCastException there.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.NativeAdView
import com.hd.video.player.ultrahdvideoplayer.R

// View bindings of the app's layouts, one field for each view with an id, as generated ones are.

class ActivityVideolistBinding private constructor(
    val root: LinearLayout, val toolbar2: Toolbar, val swipeToRefresh: SwipeRefreshLayout,
    val rec: RecyclerView, val bannerContainer: FrameLayout, val adContainer: FrameLayout
) {
    companion object {
        /**
         * With a null parent, the layout's root gets no layout params from its XML, so whoever
         * adds it supplies them.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.activity_videolist, null, false))

        @JvmStatic
        fun bind(root: View) = ActivityVideolistBinding(
            root as LinearLayout, root.findViewById(R.id.toolbar2), root.findViewById(R.id.swipeToRefresh),
            root.findViewById(R.id.rec), root.findViewById(R.id.bannerContainer), root.findViewById(R.id.adContainer)
        )
    }
}

class ThemeSheetBinding private constructor(val root: RecyclerView, val colorrec: RecyclerView) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.theme_sheet, null, false))

        /**
         * The layout's root is the list itself, so root and colorrec are the same view.
         */
        @JvmStatic
        fun bind(root: View) = ThemeSheetBinding(root as RecyclerView, root)
    }
}

class VideoplayerBinding private constructor(val root: PlayerView, val playerView: PlayerView) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.videoplayer, null, false))

        /**
         * Likewise, root and playerView are one PlayerView.
         */
        @JvmStatic
        fun bind(root: View) = VideoplayerBinding(root as PlayerView, root)
    }
}

class FolderCardBinding private constructor(
    val root: LinearLayout, val name: TextView, val duration: TextView, val imageView2: ImageView
) {
    companion object {
        /**
         * There is no inflate, so callers bind a view that already exists.
         */
        @JvmStatic
        fun bind(root: View) = FolderCardBinding(
            root as LinearLayout, root.findViewById(R.id.name), root.findViewById(R.id.duration), root.findViewById(R.id.imageView2)
        )
    }
}

class VideoListBinding private constructor(
    val root: CardView, val cardView: CardView, val thumbnail: ImageView, val name: TextView,
    val duration: TextView, val size: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VideoListBinding {
            // Inflating against parent without attaching gives the root the parent's layout
            // params; adding it is done by hand when asked.
            val root = inflater.inflate(R.layout.video_list, parent, false)
            // parent!! throws when attaching is asked without a parent.
            if (attachToParent) parent!!.addView(root)
            return bind(root)
        }

        /**
         * root and cardView are both the CardView root.
         */
        @JvmStatic
        fun bind(root: View) = VideoListBinding(
            root as CardView, root, root.findViewById(R.id.thumbnail), root.findViewById(R.id.name),
            root.findViewById(R.id.duration), root.findViewById(R.id.size)
        )
    }
}

class NativeitemAdsBinding private constructor(
    val root: NativeAdView, val nativeAdView: NativeAdView, val headline: TextView, val body: TextView,
    val icon: ImageView, val cta: Button
) {
    companion object {
        /**
         * root and nativeAdView are both the NativeAdView root, which is the type rows() in the
         * tests treats as an ad.
         */
        @JvmStatic
        fun bind(root: View) = NativeitemAdsBinding(
            root as NativeAdView, root, root.findViewById(R.id.headline), root.findViewById(R.id.body),
            root.findViewById(R.id.icon), root.findViewById(R.id.cta)
        )
    }
}

class SwipeVideoBinding private constructor(val root: FrameLayout, val playerView: PlayerView, val pBar: ProgressBar) {
    companion object {
        /**
         * Looks up the player view and the progress bar that PlayerStateListener toggles.
         */
        @JvmStatic
        fun bind(root: View) = SwipeVideoBinding(root as FrameLayout, root.findViewById(R.id.playerView), root.findViewById(R.id.pBar))
    }
}
