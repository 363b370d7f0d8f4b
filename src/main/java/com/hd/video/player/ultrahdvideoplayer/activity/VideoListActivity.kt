/*
 * Shows the videos of one folder as a vertical list with a placeholder slot after every fourth
 * video, and opens the player at the tapped video. The folder id from the launching intent is
 * passed to MediaQuery.getAllVideo together with the sort order and direction stored in
 * AppPreferences. Every re-sort runs the query again and then calls populateList, which pads the
 * result and builds a new VideoAdapter. The same preferences hold the theme index: onCreate
 * applies it before inflating views, and onResume checks it again to recreate the screen if it
 * changed. The activity also loads an interstitial that back navigation may show, plus an adaptive
 * banner whose events go to AnalyticsLogger.
 */
package com.hd.video.player.ultrahdvideoplayer.activity

import android.app.Dialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.NativeAd
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.hd.video.player.ultrahdvideoplayer.R
import com.hd.video.player.ultrahdvideoplayer.model.MediaQuery
import com.hd.video.player.ultrahdvideoplayer.model.VideoItem
import unnamed.ActivityVideolistBinding
import unnamed.AnalyticsLogger
import unnamed.AppPreferences
import unnamed.ColorAdapter
import unnamed.InterstitialListener
import unnamed.OnVideoClickListener
import unnamed.ThemeSheetBinding
import unnamed.VideoAdapter

class VideoListActivity : AppCompatActivity(), OnVideoClickListener {
    private lateinit var binding: ActivityVideolistBinding
    private lateinit var themeBinding: ThemeSheetBinding
    private lateinit var mediaQuery: MediaQuery
    private lateinit var adapter: VideoAdapter
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Index of the tapped entry in the padded list; onItemClick lowers it to that video's index
     * among videos only.
     */
    private var position: Int = 0
    /**
     * Number of placeholders inserted by the last populateList; populateList resets it to zero
     * first.
     */
    private var adCount: Int = 0
    private val nativeAds = ArrayList<NativeAd>()
    /**
     * Holds the raw query result until populateList replaces it with the padded list of videos and
     * bare Any placeholders, which is the list the adapter receives.
     */
    private var items: MutableList<Any> = ArrayList()
    /**
     * Read from the "id" extra; every query dereferences it with !!, so each query expects the
     * extra to be present.
     */
    private var folderId: String? = null
    /**
     * Reused buffer holding only the VideoItem entries; it is rebuilt on each tap and sent to the
     * player.
     */
    private val videoList = ArrayList<Any>()
    private lateinit var adDialog: Dialog
    var exitRequested = false
    /**
     * Theme index read in onCreate and compared again in onResume.
     */
    private var savedTheme: Int = 0
    private lateinit var colorAdapter: ColorAdapter
    private lateinit var bottomSheetDialog: BottomSheetDialog

    /**
     * Copies the VideoItem entries into videoList and converts the padded-list index into an index
     * within that list, so the player gets a list with no placeholders and a position that points
     * into it.
     */
    override fun onItemClick(position: Int, videoArray: List<Any>) {
        this.position = position
        videoList.clear()
        videoArray.forEach {
            if (it is VideoItem) videoList.add(it)
        }
        // Shift the position past the non-video entries placed before it
        videoArray.subList(INITIAL_INDEX, this.position).forEach {
            if (it !is VideoItem) this.position--
        }
        startActivity(Intent(this, VideoPlayerActivity::class.java).apply {
            putExtra("list", videoList)
            putExtra("position", this@VideoListActivity.position)
        })
    }

    override fun onBackPressed() {
        // Set before any branch runs, so it is true even when the interstitial is shown instead of
        // leaving.
        exitRequested = true
        // If the ad is ready, it is shown. If it is still loading, a non-cancelable dialog holds
        // the screen. Only when neither applies does the default back behavior run.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show()
        } else if (interstitialAd.isLoading()) {
            adDialog.setContentView(R.layout.addialog)
            adDialog.setCancelable(false)
            adDialog.show()
        } else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before any binding is inflated so that the inflated views take its
        // attributes. Values 0 to 14 map to styles t1 to t15, and the default of 6 selects t7. Any
        // other value leaves the theme unchanged.
        when (AppPreferences.preferences.getInt("theme", 6)) {
            0 -> setTheme(R.style.t1)
            1 -> setTheme(R.style.t2)
            2 -> setTheme(R.style.t3)
            3 -> setTheme(R.style.t4)
            4 -> setTheme(R.style.t5)
            5 -> setTheme(R.style.t6)
            6 -> setTheme(R.style.t7)
            7 -> setTheme(R.style.t8)
            8 -> setTheme(R.style.t9)
            9 -> setTheme(R.style.t10)
            10 -> setTheme(R.style.t11)
            11 -> setTheme(R.style.t12)
            12 -> setTheme(R.style.t13)
            13 -> setTheme(R.style.t14)
            14 -> setTheme(R.style.t15)
        }
        binding = ActivityVideolistBinding.inflate(layoutInflater)
        themeBinding = ThemeSheetBinding.inflate(layoutInflater)
        setContentView(binding.root)
        delegate.setSupportActionBar(binding.toolbar2)
        adDialog = Dialog(this)
        savedTheme = AppPreferences.preferences.getInt("theme", 6)
        // The stored theme index also picks the toolbar color from R.array.colors, so that array
        // must have at least as many entries as there are theme values in use.
        supportActionBar!!.setBackgroundDrawable(
            ColorDrawable(
                Color.parseColor(
                    resources.getStringArray(R.array.colors)[savedTheme]
                )
            )
        )
        binding.toolbar2.title = intent.getStringExtra("name")
        // Swipe-to-refresh is turned off, so the list changes only through sorting and search.
        binding.swipeToRefresh.isEnabled = false
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.back)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        // The fifteen colors are listed in the same order as styles t1 to t15. The grid below has
        // four columns, so they fill four rows.
        colorAdapter =
            ColorAdapter(
                this,
                intArrayOf(
                    R.color.t1,
                    R.color.t2,
                    R.color.t3,
                    R.color.t4,
                    R.color.t5,
                    R.color.t6,
                    R.color.t7,
                    R.color.t8,
                    R.color.t9,
                    R.color.t10,
                    R.color.t11,
                    R.color.t12,
                    R.color.t13,
                    R.color.t14,
                    R.color.t15
                )
            )
        bottomSheetDialog = BottomSheetDialog(this)
        themeBinding.colorrec.setHasFixedSize(true)
        themeBinding.colorrec.layoutManager = GridLayoutManager(this, 4)
        themeBinding.colorrec.adapter = colorAdapter
        bottomSheetDialog.setContentView(themeBinding.root)
        folderId = intent.getStringExtra("id")
        mediaQuery = MediaQuery(applicationContext)
        // The sort order defaults to 0 and the direction defaults to ascending when nothing is
        // stored. populateList must run on this fresh result because it pads whatever items holds.
        items = mediaQuery.getAllVideo(
                folderId!!,
                AppPreferences.preferences.getInt("sort_order", 0),
                AppPreferences.preferences.getBoolean("asc", true)
            ).toMutableList()
        populateList()
        interstitialAd = InterstitialAd(this)
        interstitialAd.setAdUnitId(FirebaseRemoteConfig.getInstance().getString("full"))
        interstitialAd.loadAd(AdRequest.Builder().build())
        interstitialAd.setAdListener(InterstitialListener(this))
        val adView = AdView(this).apply {
            adUnitId = FirebaseRemoteConfig.getInstance().getString("banner")
        }
        binding.adContainer.addView(adView)
        // On API 30 and above the display comes from the activity; older versions fall back to the
        // window manager's default display.
        val display: Display =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) this.display!! else windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getRealMetrics(outMetrics)
        val density = outMetrics.density
        // The banner needs its width in dp. For example, 1080 px at a density of 2.75 gives 392 dp
        // for the anchored adaptive size.
        val adWidth = (outMetrics.widthPixels / density).toInt()
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth))
        adView.loadAd(AdRequest.Builder().build())
        AnalyticsLogger.logEvent("video", "banner", "", "request")
        adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                logAdEvent(this@VideoListActivity, "banner", "response", "true")
            }

            override fun onAdClicked() {
                logAdEvent(this@VideoListActivity, "banner", "click", "")
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                logAdEvent(this@VideoListActivity, "banner", "response", "false")
            }

            override fun onAdImpression() {
                logAdEvent(this@VideoListActivity, "banner", "impression", "")
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.folder_toolbar, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.search)
        // Text and close icon are tinted white; a max width of Int.MAX_VALUE lets the expanded
        // field fill the toolbar.
        val searchView = searchItem.actionView as SearchView
        val searchTextView = searchView.findViewById<EditText>(R.id.search_src_text)
        searchTextView.setTextColor(Color.WHITE)
        searchTextView.setHintTextColor(Color.WHITE)
        val closeIcon = searchView.findViewById<ImageView>(R.id.search_close_btn)
        closeIcon.setColorFilter(Color.WHITE)
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.maxWidth = Int.MAX_VALUE
        searchView.imeOptions = EditorInfo.IME_ACTION_NONE
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Both submit and typing clear the recycled view pool and pass the text to the
            // adapter's filter; returning false leaves the SearchView's default handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                binding.rec.recycledViewPool.clear()
                adapter.filter.filter(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                binding.rec.recycledViewPool.clear()
                adapter.filter.filter(newText)
                return false
            }
        })
        val savedSortOrder = AppPreferences.preferences.getInt("sort_order", 0)
        // Checks the menu item matching the stored order. The !! expects the stored value to be 0,
        // 1 or 2.
        val sortItem = when (savedSortOrder) {
            0 -> menu.findItem(R.id.name)
            1 -> menu.findItem(R.id.date)
            2 -> menu.findItem(R.id.size)
            else -> null
        }
        sortItem!!.isChecked = true
        menu.findItem(R.id.asc).isChecked = AppPreferences.preferences.getBoolean("asc", true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Toggles the checkmark and commits the new direction synchronously before reloading,
            // so the stored preference already matches the list when it is rebuilt.
            R.id.asc -> {
                if (item.isChecked) {
                    item.isChecked = false
                    AppPreferences.preferences.edit().putBoolean("asc", false).commit()
                    reloadVideos(ascending = false)
                } else {
                    item.isChecked = true
                    AppPreferences.preferences.edit().putBoolean("asc", true).commit()
                    reloadVideos(ascending = true)
                }
            }
            // Each sort item acts only when it is not already checked, so choosing the current
            // order again does not re-query.
            R.id.date -> {
                if (!item.isChecked) {
                    item.isChecked = true
                    sortBy(1)
                }
            }
            R.id.name -> {
                if (!item.isChecked) {
                    item.isChecked = true
                    sortBy(0)
                }
            }
            // Opens the app's Play Store listing, built from the package name.
            R.id.rate -> with(Intent(Intent.ACTION_VIEW)) {
                data =
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                startActivity(this)
            }
            R.id.search -> return true
            R.id.share -> with(Intent()) {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    "Hey check out this HD Video Player App on Play Store at: https://play.google.com/store/apps/details?id=$packageName"
                )
                type = "text/plain"
                startActivity(this)

            }
            R.id.size -> {
                if (!item.isChecked) {
                    item.isChecked = true
                    sortBy(2)
                }
            }
            // The theme sheet built in onCreate, with its color grid, is shown here.
            R.id.theme -> bottomSheetDialog.show()
        }
        // Every item except search, which returns true directly, ends by returning the superclass
        // result.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // If the stored theme differs from the one read in onCreate, recreate runs onCreate again,
        // which applies the new style and toolbar color.
        if (savedTheme != AppPreferences.preferences.getInt("theme", 6))
            recreate()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow goes through the same back path, including the interstitial
        // check.
        onBackPressed()
        return true
    }

    /**
     * Pads items and attaches a new VideoAdapter each time. It expects items to hold an unpadded
     * query result, because running it twice on the same list would insert placeholders again.
     */
    private fun populateList() {
        val virtualList = ArrayList<Any>()
        adCount = 0
        for ((index, value) in items.withIndex()) {
            // With 10 videos, idx reaches 4 and 8, so placeholders follow v3 and v7, the list
            // grows to 12 entries, and adCount ends at 2.
            val idx = index + 1
            virtualList.add(value)
            // A placeholder entry follows every fourth video
            if (idx % 4 == 0) {
                adCount++
                virtualList.add(Any())
            }
        }
        items = virtualList
        binding.rec.setHasFixedSize(true)
        // The adapter receives the padded list and this activity; filtering from the search view
        // goes through this adapter.
        adapter = VideoAdapter(this, items, true, this)
        binding.rec.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.rec.adapter = adapter
    }



    /**
     * Commits the chosen order first and then queries with it and the stored direction, so the
     * menu and the next onCreate read the same order.
     */
    private fun sortBy(sortOrder: Int) {
        nativeAds.clear()
        AppPreferences.preferences.edit().putInt("sort_order", sortOrder).commit()
        items = mediaQuery.getAllVideo(
                folderId!!,
                sortOrder,
                AppPreferences.preferences.getBoolean("asc", true)
            ).toMutableList()
        populateList()
    }

    /**
     * Queries with the given direction and the stored order; the caller has already committed the
     * direction.
     */
    private fun reloadVideos(ascending: Boolean) {
        nativeAds.clear()
        items = mediaQuery.getAllVideo(
                folderId!!, AppPreferences.preferences.getInt("sort_order", 0),
                ascending
            ).toMutableList()
        populateList()
    }

    companion object {
        @JvmStatic
        fun logAdEvent(activity: VideoListActivity, adType: String, event: String, value: String) {
            AnalyticsLogger.logEvent("video", adType, value, event)
        }

        /**
         * Start of the range scanned in onItemClick when counting placeholders before the tapped
         * entry.
         */
        const val INITIAL_INDEX = 0
    }
}
