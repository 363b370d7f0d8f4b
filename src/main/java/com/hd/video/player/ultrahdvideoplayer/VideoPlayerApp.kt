/*
 * Opens the private preferences file named after the package plus "_preferences" and hands it to
 * AppPreferences, whose lateinit field throws if anything reads it first.
 */
package com.hd.video.player.ultrahdvideoplayer

import android.app.Application
import unnamed.AppPreferences

/**
 * Sets up the app's preferences before any activity reads them.
 */
class VideoPlayerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPreferences.preferences = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
    }
}
