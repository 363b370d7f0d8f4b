// Stand-in for Google Mobile Ads, an ad service that is not served here. No ad server is reachable,
// so every interstitial and banner load fails through its listener's s(), no native ad is ever
// delivered, no ad is shown, and an interstitial is loading only until its failure comes: the
// app's code runs on past them.
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/**
 * Why a load failed.
 */
class xl0(val message: String)

/**
 * Ad listener: F loaded, h closed, n clicked, s failed to load, v impression.
 */
open class nl0 {
    open fun F() {}
    open fun h() {}
    open fun n() {}
    open fun s(loadAdError: xl0) {}
    open fun v() {}
}

// The failure comes later on the main thread, as an answer from the network would.
private fun failLoad(listener: () -> nl0?) {
    Handler(Looper.getMainLooper()).post { listener()?.s(xl0("No ad server is reachable")) }
}

class InterstitialAdManager(private val context: Context) {
    private var adUnitId = ""
    private var listener: nl0? = null
    private var loading = false

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun loadRequest(request: AdRequest) {
        loading = true
        failLoad { loading = false; listener }
    }

    fun setListener(listener: nl0) {
        this.listener = listener
    }

    fun isLoaded() = false

    /** True while a load is under way, until its failure comes. */
    fun canShowDialog() = loading

    fun show() {}
}

/**
 * Banner size, width in dp.
 */
class ql0 private constructor(val width: Int) {
    companion object {
        @JvmStatic
        fun a(context: Context, width: Int) = ql0(width)
    }
}

/**
 * Banner view: shows nothing, as no banner ever loads.
 */
class sl0(context: Context) : FrameLayout(context) {
    @set:JvmName("assignAdUnitId")
    var adUnitId = ""
    private var adSize: ql0? = null
    private var listener: nl0? = null

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: ql0) {
        this.adSize = adSize
    }

    fun setAdListener(listener: nl0) {
        this.listener = listener
    }

    fun a(request: AdRequest) = failLoad { listener }
}

class NativeAd(val headline: String?, val body: String?, val callToAction: String?, val icon: Image?) {
    class Image(val drawable: Drawable?)
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var iconView: View? = null
    var callToActionView: View? = null
    private var nativeAd: NativeAd? = null

    fun setNativeAd(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
    }
}

class AdLoader private constructor(private val onNativeAd: (NativeAd) -> Unit) {
    /** No ad server answers, so onNativeAd is never called. */
    fun loadAd(request: AdRequest) {}

    class Builder(private val context: Context, private val adUnitId: String?) {
        private var onNativeAd: (NativeAd) -> Unit = {}

        fun forUnifiedNativeAd(onNativeAd: (NativeAd) -> Unit) = apply { this.onNativeAd = onNativeAd }

        fun build() = AdLoader(onNativeAd)
    }
}
