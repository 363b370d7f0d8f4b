/*
 * Shows the device's video folders as a list, themed from a stored preference, with a banner ad at
 * the bottom and an interstitial ad between a folder tap and opening that folder's video list.
 * onCreate applies the theme, builds the color-picker bottom sheet and starts both ad loads. It
 * then either asks for storage permission or calls loadFolders, and onRequestPermissionsResult
 * calls loadFolders once permission is granted. loadFolders builds folderItems, which
 * openVideoList later indexes with the position saved by onFolderClick. The showAdOnClose flag
 * links onFolderClick to the interstitial listener, so navigation waits for a pending ad to close
 * or fail, and happens at once when no ad is pending.
 */
package com.hd.video.player.ultrahdvideoplayer.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.hd.video.player.ultrahdvideoplayer.R
import com.hd.video.player.ultrahdvideoplayer.model.Folder
import com.hd.video.player.ultrahdvideoplayer.model.MediaQuery
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import unnamed.ActivityVideolistBinding
import unnamed.AnalyticsLogger
import unnamed.AppPreferences
import unnamed.ColorAdapter
import unnamed.FolderAdapter
import unnamed.FolderClickListener
import unnamed.PermissionHelper
import unnamed.ThemeSheetBinding

class FolderListActivity : AppCompatActivity(),
    FolderClickListener {
    private lateinit var binding: ActivityVideolistBinding
    private lateinit var themeBinding: ThemeSheetBinding
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Mixed list of Folder entries and plain Any() placeholders built by loadFolders; it is null
     * until the first load, and openVideoList force-unwraps it.
     */
    private var folderItems: List<Any>? = null
    /**
     * Index into folderItems, placeholders included, saved by onFolderClick and read by
     * openVideoList, possibly only after an ad has been shown.
     */
    private var selectedPosition: Int = 0
    /**
     * Theme index captured in onCreate; it indexes both R.array.colors and colorList, and onResume
     * compares it with the stored preference.
     */
    private var currentTheme: Int = 0
    /**
     * True from a folder tap until the interstitial closes or fails to load; while true, a newly
     * loaded interstitial is shown at once and a failed load opens the video list directly.
     */
    private var showAdOnClose: Boolean = false
    /**
     * Non-cancelable wait dialog shown by onFolderClick while the interstitial is still loading.
     */
    private lateinit var dialog: Dialog
    private lateinit var colorList: IntArray
    private lateinit var colorAdapter: ColorAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored index 0 to 14 picks style t1 to t15, and the default 6 picks t7; any other value
        // leaves the manifest theme. setTheme runs before inflation so the views take the chosen
        // style.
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
        dialog = Dialog(this)
        delegate.setSupportActionBar(binding.toolbar2)
        binding.toolbar2.title = "Video folders"
        currentTheme = AppPreferences.preferences.getInt("theme", 6)
        // Same order as the styles above, so colorList[currentTheme] is the active theme's color;
        // loadFolders passes it to FolderAdapter.
        colorList = intArrayOf(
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
        colorAdapter = ColorAdapter(this, colorList)
        bottomSheetDialog = BottomSheetDialog(this)
        themeBinding.colorrec.setHasFixedSize(true)
        // The color-picker sheet lays out its swatches four per row.
        val layoutManager = GridLayoutManager(this, 4)
        themeBinding.colorrec.layoutManager = layoutManager
        themeBinding.colorrec.adapter = colorAdapter
        bottomSheetDialog.setContentView(themeBinding.root)
        interstitialAd = InterstitialAd(this)
        // The ad unit id comes from Remote Config key "full"; loading here lets an ad be ready
        // before the first folder tap.
        interstitialAd.setAdUnitId(FirebaseRemoteConfig.getInstance().getString("full"))
        val interstitialAdRequest = AdRequest.Builder().build()
        interstitialAd.loadAd(interstitialAdRequest)
        logEvent("full", "request", "")
        val bannerAd = AdView(this)
        bannerAd.setAdUnitId(FirebaseRemoteConfig.getInstance().getString("banner"))
        binding.bannerContainer.addView(bannerAd)

        // The adaptive banner width is the screen width in dp: for example, 1080 px at density
        // 2.75 gives 392.7, which is truncated to 392. API 30 and up read the activity's display,
        // while older versions read the default display.
        val adSize: AdSize
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = this.display
            val outMetrics = DisplayMetrics()
            display!!.getRealMetrics(outMetrics)
            val widthPixels = outMetrics.widthPixels.toFloat()
            val density = outMetrics.density
            val adWidth = (widthPixels / density).toInt()
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        } else {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display!!.getRealMetrics(outMetrics)
            val widthPixels = outMetrics.widthPixels.toFloat()
            val density = outMetrics.density
            val adWidth = (widthPixels / density).toInt()
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }
        bannerAd.setAdSize(adSize)
        val bannerAdRequest = AdRequest.Builder().build()
        bannerAd.loadAd(bannerAdRequest)
        logEvent("banner", "request", "")
        bannerAd.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                logEvent("banner", "response", "true")
            }

            override fun onAdClicked() {
                logEvent("banner", "click", "")
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                logEvent("banner", "response", "false")
            }

            override fun onAdImpression() {
                logEvent("banner", "impression", "")
            }
        })
        // The toolbar background is the hex color string at currentTheme in R.array.colors, so
        // that array needs an entry for each theme index.
        supportActionBar!!.setBackgroundDrawable(
            ColorDrawable(
                Color.parseColor(
                    resources.getStringArray(
                        R.array.colors
                    )[currentTheme]
                )
            )
        )
        // On first open the spinner runs for a fixed 3000 ms; loadFolders keeps the list invisible
        // meanwhile, and the delayed post then reveals it.
        binding.swipeToRefresh.isRefreshing = true
        Handler(Looper.getMainLooper()).postDelayed({
            binding.rec.visibility = View.VISIBLE
            binding.swipeToRefresh.isRefreshing = false
        }, 3000)
        // A swipe has already set isRefreshing, so loadFolders leaves the list invisible, and the
        // next two lines show it and stop the spinner at once.
        binding.swipeToRefresh.setOnRefreshListener {
            loadFolders()
            binding.rec.visibility = View.VISIBLE
            binding.swipeToRefresh.isRefreshing = false
        }
        // Below API 23 storage permission is granted at install, so folders load straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission(this)
            } else {
                loadFolders()
            }
        } else {
            loadFolders()
        }
        interstitialAd.setAdListener(object : AdListener() {
            // The ad is shown only when a tap is waiting; the reload after onAdClosed runs with
            // the flag already cleared, so that ad is just cached for the next tap.
            override fun onAdLoaded() {
                if (showAdOnClose)
                    interstitialAd.show()
                logEvent("full", "response", "true")
            }

            override fun onAdClosed() {
                // The flag is cleared before the reload so that the reloaded ad's onAdLoaded does
                // not show it immediately.
                showAdOnClose = false
                val interstitialAdRequest = AdRequest.Builder().build()
                interstitialAd.loadAd(interstitialAdRequest)
                if (dialog.isShowing)
                    dialog.cancel()
                openVideoList()
            }

            override fun onAdClicked() {
                logEvent("full", "click", "")
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Only a pending tap needs handling: the wait dialog is dismissed and the list
                // opens without an ad. A failure with no pending tap is only logged.
                if (showAdOnClose) {
                    if (dialog.isShowing)
                        dialog.cancel()
                    openVideoList(); showAdOnClose = false
                }
                logEvent("full", "response", "false")
            }

            override fun onAdImpression() {
                logEvent("full", "impression", "")
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // storage permission request
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadFolders()
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Need Permissions")
                builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.")
                builder.setPositiveButton("GO TO SETTINGS") { dialogInterface, _ ->
                    dialogInterface.cancel()
                    // Opens this app's system settings page, where the permission can be granted
                    // by hand; returning from it does not reload folders by itself.
                    val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    settingsIntent.data = Uri.fromParts("package", packageName, null)
                    startActivity(settingsIntent)
                }
                builder.setNegativeButton("Cancel") { dialogInterface, _ -> dialogInterface.cancel() }
                builder.show()
                builder.create().setOnShowListener { }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // If the theme preference changed while this activity was in the background, recreate
        // reruns onCreate with the new style and colors.
        if (currentTheme != AppPreferences.preferences.getInt("theme", 6)) recreate()
    }

    /**
     * Rebuilds the list from MediaQuery's folders on each call: at startup, after a permission
     * grant, on swipe and from the Refresh menu item.
     */
    fun loadFolders() {
        val mediaQuery = MediaQuery(applicationContext)
        val foldersList = ArrayList<Folder>()
        foldersList.addAll(mediaQuery.getfolderList())
        // When Remote Config key "name" is non-empty, an extra Folder with that name goes in at
        // index 3, or at the end when there are three or fewer folders. For example, five folders
        // become six with the extra one fourth, and two folders become three with it last.
        if (FirebaseRemoteConfig.getInstance().getString("name").isNotEmpty()) {
            if (foldersList.size > 3)
                foldersList.add(3, Folder(FirebaseRemoteConfig.getInstance().getString("name"), "", "0", ""))
            else
                foldersList.add(Folder(FirebaseRemoteConfig.getInstance().getString("name"), "", "0", ""))
        }
        val foldersItems = ArrayList<Any>()
        // A bare Any() follows every fourth folder: six folders give F F F F Any F F, seven
        // entries. Adapter positions, and so onFolderClick positions, count these placeholders.
        for ((i, folder) in foldersList.withIndex()) {
            foldersItems.add(folder)
            if ((i + 1) % 4 == 0) {
                foldersItems.add(Any())
            }
        }
        folderItems = foldersItems
        val textColor = colorList[currentTheme]
        val adapter = FolderAdapter(this, foldersItems, textColor, this)
        binding.rec.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.rec.setHasFixedSize(true)
        binding.rec.adapter = adapter
        // While the spinner shows, the list stays hidden until the delayed post in onCreate or the
        // swipe refresh makes it visible; a later load (menu Refresh, a late grant) shows it at once.
        binding.rec.visibility = if (binding.swipeToRefresh.isRefreshing) View.INVISIBLE else View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.list_toolbar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> {
                // Shares a plain-text message containing this app's store link, built from
                // packageName.
                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Hey check out this HD Video Player App on Play Store at: https://play.google.com/store/apps/details?id=$packageName"
                )
                sharingIntent.type = "text/plain"
                startActivity(sharingIntent)
            }

            R.id.rate -> {
                // Opens this app's store page through an ACTION_VIEW intent.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }

            R.id.refresh -> loadFolders()

            R.id.theme -> bottomSheetDialog.show()
        }
        // Every branch falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun onFolderClick(position: Int) {
        selectedPosition = position
        showAdOnClose = true
        // There are three cases. A ready ad is shown and navigation waits for onAdClosed. A
        // loading ad brings up the wait dialog and is shown from onAdLoaded. Otherwise the list
        // opens at once.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show()
        } else {
            if (interstitialAd.isLoading()) {
                // This dialog cannot be dismissed by the user. It is cancelled from onAdClosed once
                // the ad closes, or from onAdFailedToLoad if the ad fails to load.
                dialog.setContentView(R.layout.addialog)
                dialog.setCancelable(false)
                dialog.show()
            } else
                openVideoList()
        }
    }

    /**
     * Tags every ad event with the "folder" screen name. type is the ad format and event the
     * stage; response is "true" or "false" for load results and empty otherwise.
     */
    fun logEvent(type: String?, event: String, response: String) {
        // AnalyticsLogger takes response before event, the reverse of this method's parameters.
        AnalyticsLogger.logEvent("folder", type, response, event)
    }

    fun openVideoList() {
        val videoListIntent = Intent(
            this,
            VideoListActivity::class.java
        )
        // selectedPosition must index a Folder entry rather than a placeholder, and folderItems
        // must already be loaded. The Folder's bid is sent as "id" and its bucket as "name".
        videoListIntent.putExtra("id", (folderItems!![selectedPosition] as Folder).bid)
        videoListIntent.putExtra("name", (folderItems!![selectedPosition] as Folder).bucket)
        startActivity(videoListIntent)
    }
}
