package com.hd.video.player.ultrahdvideoplayer.model

/**
 * A folder that holds videos: its name, media-store bucket id, video count and path.
 */
data class Folder(val bucket: String, val bid: String, val size: String, val path: String)
