// Stand-in for Google Mobile Ads, an ad service, which is not reached from here. No ad server is
// reachable, so every interstitial and banner load fails through its listener's onAdFailedToLoad(),
// no native ad is ever delivered, no ad is shown, and an interstitial is loading only until its
// failure comes: the app's code runs on past them.
package com.google.android.gms.ads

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
class LoadAdError(val message: String)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
    open fun onAdClicked() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdImpression() {}
}

// The failure comes later on the main thread, as an answer from the network would.
private fun failLoad(listener: () -> AdListener?) {
    Handler(Looper.getMainLooper()).post { listener()?.onAdFailedToLoad(LoadAdError("No ad server is reachable")) }
}

class InterstitialAd(private val context: Context) {
    private var adUnitId = ""
    private var listener: AdListener? = null
    private var loading = false

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun loadAd(request: AdRequest) {
        loading = true
        failLoad { loading = false; listener }
    }

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun isLoaded() = false

    /** True while a load is under way, until its failure comes. */
    fun isLoading() = loading

    fun show() {}
}

/**
 * Banner size, width in dp.
 */
class AdSize private constructor(val width: Int) {
    companion object {
        /**
         * Keeps only the width, while the SDK's adaptive size also works out a height for the
         * orientation.
         */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width)
    }
}

/**
 * Banner view: shows nothing, as no banner ever loads.
 */
class AdView(context: Context) : FrameLayout(context) {
    @set:JvmName("assignAdUnitId")
    var adUnitId = ""
    private var adSize: AdSize? = null
    private var listener: AdListener? = null

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) = failLoad { listener }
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

    /**
     * Only stores the ad, unlike Google Mobile Ads, where setNativeAd also registers the asset
     * views for impressions and clicks.
     */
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
