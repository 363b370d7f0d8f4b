/*
 * Runs a full-screen video player activity around an ExoPlayer instance, fed either by a
 * serialized list of VideoItem entries from the intent or by the intent's data URI. onCreate
 * builds the media source, restores saved brightness and speed, starts playback at the requested
 * item and position, and wires the control buttons. Each button routes through
 * ControlClickListener, which reads or changes the activity's shared fields (locked, resizeMode,
 * binding) or the track selector. The locked flag gates back navigation and is cleared on pause,
 * and back presses try to show an interstitial ad before leaving.
 */
package com.hd.video.player.ultrahdvideoplayer.activity

import android.app.Dialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.database.Cursor
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.hd.video.player.ultrahdvideoplayer.R
import com.hd.video.player.ultrahdvideoplayer.model.VideoItem

import unnamed.AppPreferences
import unnamed.InterstitialListener
import unnamed.PlayerTouchListener
import unnamed.VideoplayerBinding

class VideoPlayerActivity : AppCompatActivity() {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    lateinit var audioManager: AudioManager
    lateinit var windowAttributes: WindowManager.LayoutParams
    private lateinit var binding: VideoplayerBinding
    lateinit var player: SimpleExoPlayer
    lateinit var playbackParameters: PlaybackParameters
    lateinit var mediaSource: MediaSource
    /**
     * True while the controls are hidden by the lock button; while set, onBackPressed returns at
     * once, so only the unlock button can restore the controls.
     */
    var locked: Boolean = false
    var currentIndex: Int = 0
    /**
     * Starts at 0, which equals AspectRatioFrameLayout.RESIZE_MODE_FIT, so the first crop tap
     * moves to FILL.
     */
    var resizeMode: Int = 0
    /**
     * Holds the display's shorter side: widthPixels in portrait, heightPixels in landscape. Both
     * title-width methods scale from it, so it does not change when the device rotates.
     */
    var screenWidth: Int = 0
    var startPosition: Long = 0
    var brightness: Float = 0f
    var playbackSpeed: Float = 0f
    var videoItems: List<VideoItem>? = null
    var mappedTrackInfo: MappingTrackSelector.MappedTrackInfo? = null
    lateinit var interstitialAd: InterstitialAd
    lateinit var dialog: Dialog
    var exitRequested = false

    /**
     * Pauses playback first, then takes one of three exits: show a loaded ad, show a
     * non-cancelable wait dialog while the ad is still loading, or finish normally when no ad is
     * loaded or loading.
     */
    override fun onBackPressed() {
        if (locked)
            return
        // Set before any branch, so it is already true whichever exit path runs.
        exitRequested = true
        player.playWhenReady = false
        if (interstitialAd.isLoaded())
            interstitialAd.show()
        else {
            if (interstitialAd.isLoading()) {
                dialog.setContentView(R.layout.addialog)
                dialog.setCancelable(false)
                dialog.show()
            } else
                super.onBackPressed()
        }
    }

    /**
     * The order matters: the media source must be set and prepared before seekTo, and
     * ControlClickListener reads binding, so binding must be inflated first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        binding = VideoplayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val defaultDisplay = windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        defaultDisplay.getRealMetrics(displayMetrics)
        // Saved brightness defaults to 0.5 and saved speed to 1x when nothing is stored, and both
        // are applied to the window and player further down.
        brightness = AppPreferences.preferences.getFloat("last_brightness", 0.5f)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        playbackSpeed = AppPreferences.preferences.getFloat("last_speed", 1f)
        // currentIndex selects the playlist item and startPosition is the offset in milliseconds
        // within it. For example, position 2 and current 15000 start the third item at 15 s.
        currentIndex = intent.getIntExtra("position", DEFAULT_INDEX)
        if (intent.getSerializableExtra("list") != null)
            videoItems =
                intent.getSerializableExtra("list") as List<VideoItem>
        startPosition = intent.getLongExtra("current", 0)
        val trackSelector = DefaultTrackSelector(this)
        // Renderer 2 (text) starts enabled
        trackSelector.setParameters(
            trackSelector.buildUponParameters().setRendererDisabled(2, false)
        )
        player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build()
        val userAgent = Util.getUserAgent(this, packageName)
        val dataSourceFactory = DefaultDataSourceFactory(this, userAgent)
        // A list with several items becomes one ConcatenatingMediaSource, so each item is a window
        // the player can move between. A one-item list uses its single source directly, and
        // without a list the intent's data URI is played.
        mediaSource = if (videoItems != null) {
            val mediaSources: MutableList<MediaSource> = mutableListOf()
            videoItems!!.forEach { mediaSources.add(ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(it.data)))) }
            val concatenatedSource = ConcatenatingMediaSource()
            concatenatedSource.addMediaSources(mediaSources)
            if (mediaSources.size == 1) mediaSources[0] else concatenatedSource
        } else ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(Uri.parse(this.intent.dataString)))
        windowAttributes = window.attributes
        windowAttributes.screenBrightness = brightness
        window.attributes = windowAttributes
        // Pitch stays at 1, so changing the speed does not change the pitch.
        playbackParameters = PlaybackParameters(playbackSpeed, 1f)
        player.setPlaybackParameters(playbackParameters)
        binding.playerView.player = player
        player.setMediaSource(mediaSource)
        player.prepare()
        player.playWhenReady = true
        // seekTo takes a window index, which with a concatenated source picks the list item to
        // start at.
        player.seekTo(currentIndex, startPosition)

        // Action codes map to handlers in ControlClickListener: 0 back, 1 lock, 2 unlock, 3 crop
        // cycle, 5 rotate. Subtitles get 4 here and 6 further down.
        binding.playerView.findViewById<ImageButton>(R.id.back)
            .setOnClickListener(ControlClickListener(0, this))
        binding.playerView.findViewById<ImageButton>(R.id.lock)
            .setOnClickListener(ControlClickListener(1, this))
        binding.playerView.findViewById<ImageButton>(R.id.unlock)
            .setOnClickListener(ControlClickListener(2, this))
        binding.playerView.findViewById<ImageButton>(R.id.exo_crop)
            .setOnClickListener(ControlClickListener(3, this))
        binding.playerView.findViewById<ImageButton>(R.id.subtitle)
            .setOnClickListener(ControlClickListener(4, trackSelector))
        binding.playerView.findViewById<ImageButton>(R.id.audio)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Does nothing until onTracksChanged has stored mapped track info, so taps
                    // before the first track report are ignored.
                    mappedTrackInfo?.let {
                        // Renderer index 1 is the one inspected and offered in the dialog. If it
                        // handles audio, the disable option is shown only when no video renderer
                        // has tracks. If it handles video, the option is always shown. Any other
                        // type hides it.
                        val showDisableOption: Boolean =
                            if (mappedTrackInfo!!.getRendererType(1) == C.TRACK_TYPE_AUDIO) {
                                var hasVideoTrack = false
                                for (i in 0 until it.rendererCount) {
                                    if (it.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                                        if (it.getRendererSupport(i) != MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS)
                                            hasVideoTrack = true
                                    }
                                }
                                hasVideoTrack != true
                            } else if (mappedTrackInfo!!.getRendererType(1) == C.TRACK_TYPE_VIDEO) true else false
                        val trackSelectionDialogBuilder = TrackSelectionDialogBuilder(
                            this@VideoPlayerActivity, "Audio Track",
                            trackSelector,
                            1
                        )
                        trackSelectionDialogBuilder.setAllowAdaptiveSelections(true)
                        trackSelectionDialogBuilder.setShowDisableOption(showDisableOption)
                        val dialog = trackSelectionDialogBuilder.build()
                        dialog.show()
                    }
                }
            })

        // Example: on a 1080x2340 phone held upright, screenWidth becomes 1080 and the title is
        // 1080/7 = 154 px wide. Started in landscape, the real metrics are 2340x1080, so
        // heightPixels again gives 1080.
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = displayMetrics.widthPixels
            setTitleWidthPortrait()
        } else {
            screenWidth = displayMetrics.heightPixels
            setTitleWidthLandscape()
        }
        val title = binding.playerView.findViewById<TextView>(R.id.title)
        // For a list, the title is the display name of the starting item. Otherwise it comes from
        // the URI: the last path segment for file URIs, the DISPLAY_NAME column for content URIs,
        // and the empty string for any other scheme.
        if (videoItems != null) title.text = videoItems!![currentIndex].displayName
        else {
            var fileName: String? = ""
            if (this.intent.data!!.scheme == "file") fileName =
                this.intent.data!!.lastPathSegment
            else if (this.intent.data!!.scheme == "content") {
                val cursor: Cursor? =
                    contentResolver.query(this.intent.data!!, null, null, null, null)
                // moveToFirst returns false on an empty result, which leaves the name empty. The
                // cursor is closed whether or not a row was read.
                if (cursor != null && cursor.moveToFirst())
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                cursor?.close()
            }
            title.text = fileName
        }
        binding.playerView.findViewById<ImageButton>(R.id.rotate)
            .setOnClickListener(ControlClickListener(5, this))

        player.addListener(object : Player.EventListener {
            // Fires on seeks and on automatic moves to the next item. When the window index
            // differs from the stored index, the new index is recorded and the title is set to
            // that list item's name.
            override fun onPositionDiscontinuity(reason: Int) {
                if (player.currentWindowIndex != currentIndex) {
                    currentIndex = player.currentWindowIndex
                    binding.playerView.findViewById<TextView>(R.id.title).text =
                        videoItems!![player.currentWindowIndex].displayName
                }
            }

            override fun onTracksChanged(
                trackGroups: TrackGroupArray,
                trackSelections: TrackSelectionArray
            ) {
                // Caches the mapping that the audio button's dialog needs, refreshed whenever the
                // available tracks change.
                mappedTrackInfo = trackSelector.currentMappedTrackInfo
            }
        })


        // Gesture handling is handed the player, view and audio manager.
        binding.playerView.setOnTouchListener(
            PlayerTouchListener(
                this,
                player,
                binding.playerView,
                audioManager
            )
        )

        // Replaces the action-4 listener set earlier on the same button, so action 6 is what runs
        // for subtitle taps.
        binding.playerView.findViewById<ImageButton>(R.id.subtitle)
            .setOnClickListener(ControlClickListener(6, trackSelector))

        // The ad unit id comes from the remote-config key "full", and loading starts immediately,
        // so onBackPressed can find the ad loaded or still loading.
        interstitialAd = InterstitialAd(this@VideoPlayerActivity)
        interstitialAd.setAdUnitId(FirebaseRemoteConfig.getInstance().getString("full"))
        interstitialAd.loadAd(AdRequest.Builder().build())
        interstitialAd.setAdListener(InterstitialListener(this))
        // Created here but given its layout only in onBackPressed, when an ad is still loading.
        dialog = Dialog(this)
    }

    /**
     * Flips locked rather than setting it to false, so it is meant to be called only while locked,
     * as onPause and action 2 do. It shows the three control bars, hides the unlock button, and
     * stores false under "lock" synchronously with commit.
     */
    fun unlockScreen() {
        locked = !locked
        binding.playerView.findViewById<LinearLayout>(R.id.bottom_control).visibility =
            View.VISIBLE
        binding.playerView.findViewById<LinearLayout>(R.id.center_left_control).visibility =
            View.VISIBLE
        binding.playerView.findViewById<LinearLayout>(R.id.top_control).visibility = View.VISIBLE
        binding.playerView.findViewById<ImageButton>(R.id.unlock).visibility = View.INVISIBLE
        AppPreferences.preferences.edit()
            .putBoolean("lock", false)
            .commit()
    }

    /**
     * Only the title width is resized. screenWidth keeps its value from onCreate.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            setTitleWidthLandscape()
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            setTitleWidthPortrait()
    }

    /**
     * Clears the lock before pausing, so the controls are visible when the user returns. It also
     * stops playback without releasing the player.
     */
    override fun onPause() {
        if (locked)
            unlockScreen()
        player.playWhenReady = false
        super.onPause()
    }

    /**
     * Releases the player's codecs and resources. The player must not be used after this.
     */
    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    /**
     * In landscape, the title may span the full shorter-side length held in screenWidth.
     */
    fun setTitleWidthLandscape() {
        val title = binding.playerView.findViewById<TextView>(R.id.title)
        val layoutParams = title.layoutParams
        layoutParams.width = screenWidth
        binding.playerView.findViewById<TextView>(R.id.title).layoutParams = layoutParams
    }

    /**
     * Integer division, so the width is rounded down: 1080/7 gives 154.
     */
    fun setTitleWidthPortrait() {
        val title = binding.playerView.findViewById<TextView>(R.id.title)
        val layoutParams = title.layoutParams
        layoutParams.width = screenWidth/7
        binding.playerView.findViewById<TextView>(R.id.title).layoutParams = layoutParams
    }


    // Handles the player's control buttons; target is the activity, or the track selector for actions 4 and 6
    class ControlClickListener(
        private val action: Int,
        private val target: Any
    ) : View.OnClickListener {
        /**
         * Casts target to the type each action expects, so an action must be paired with the
         * matching target as set up in onCreate: the activity for 0, 1, 2, 3 and 5, the track
         * selector for 4 and 6.
         */
        override fun onClick(view: View) {
            when (action) {
                0 -> (target as VideoPlayerActivity).onBackPressed()
                // The reverse of unlockScreen: it flips locked, hides the three control bars,
                // shows only the unlock button, and stores true under "lock".
                1 -> {
                    (target as VideoPlayerActivity).locked = !target.locked
                    target.binding.playerView.findViewById<LinearLayout>(R.id.bottom_control).visibility =
                        View.INVISIBLE
                    target.binding.playerView.findViewById<LinearLayout>(R.id.center_left_control).visibility =
                        View.INVISIBLE
                    target.binding.playerView.findViewById<LinearLayout>(R.id.top_control).visibility =
                        View.INVISIBLE
                    target.binding.playerView.findViewById<ImageButton>(R.id.unlock).visibility =
                        View.VISIBLE
                    AppPreferences.preferences.edit()
                        .putBoolean("lock", true)
                        .commit()
                }
                2 -> {
                    (target as VideoPlayerActivity).unlockScreen()
                }
                // Cycles FIT to FILL to ZOOM and back to FIT. Each step sets the view's mode,
                // changes the crop icon and records the new mode in resizeMode, which is used to
                // choose the next step.
                3 -> {
                    when ((target as VideoPlayerActivity).resizeMode) {
                        AspectRatioFrameLayout.RESIZE_MODE_FIT -> {
                            target.binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                            target.binding.playerView
                                    .findViewById<ImageButton>(R.id.exo_crop)
                                    .setImageResource(R.drawable.fit)
                            target.resizeMode =
                                AspectRatioFrameLayout.RESIZE_MODE_FILL
                        }
                        AspectRatioFrameLayout.RESIZE_MODE_FILL -> {
                            target.binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            target.binding.playerView
                                    .findViewById<ImageButton>(R.id.exo_crop)
                                    .setImageResource(R.drawable.zoom)
                            target.resizeMode =
                                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        }
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> {
                            target.binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            target.binding.playerView
                                    .findViewById<ImageButton>(R.id.exo_crop)
                                    .setImageResource(R.drawable.full)
                            target.resizeMode =
                                AspectRatioFrameLayout.RESIZE_MODE_FIT
                        }
                    }
                }
                // Toggles renderer 2: if it is currently enabled, disable becomes true and the
                // text renderer is switched off; if it is disabled, it is switched back on.
                4 -> {
                    val disable = !(target as DefaultTrackSelector).parameters.getRendererDisabled(2)
                    target.setParameters(target.buildUponParameters().setRendererDisabled(2, disable))
                }
                // Rotates from portrait to sensor landscape, and from any other orientation to
                // fixed portrait. The requested orientation then stays fixed until the next tap,
                // and the change reaches onConfigurationChanged.
                5 -> {
                    val orientation =
                        (target as VideoPlayerActivity).resources.configuration.orientation
                    target.requestedOrientation =
                        if (orientation == Configuration.ORIENTATION_PORTRAIT)
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        else
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                6 -> {
                    // Built from the current parameters, so only renderer 2 changes.
                    val disable = !(target as DefaultTrackSelector).parameters.getRendererDisabled(2)
                    val parametersBuilder = target.buildUponParameters()
                    parametersBuilder.setRendererDisabled(2, disable)
                    target.setParameters(parametersBuilder.build())
                }
                else -> throw NullPointerException()
            }
        }
    }
}
