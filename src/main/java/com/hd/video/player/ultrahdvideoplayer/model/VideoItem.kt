package com.hd.video.player.ultrahdvideoplayer.model

import java.io.Serializable

/**
 * One video as the lists show it: name, formatted duration and size, and the file's path.
 */
data class VideoItem(val displayName: String?, val duration: String?, val size: String?, val data: String?) : Serializable
