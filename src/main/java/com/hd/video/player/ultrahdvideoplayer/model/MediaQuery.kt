package com.hd.video.player.ultrahdvideoplayer.model

import android.content.Context
import android.provider.MediaStore.Video.Media
import android.text.format.Formatter
import java.io.File

/**
 * Reads the device's videos through the media store.
 */
class MediaQuery(private val context: Context) {

    /**
     * One Folder for each bucket that holds videos, with its video count, sorted by name.
     */
    fun getfolderList(): List<Folder> {
        val counts = LinkedHashMap<String, Int>()
        val folders = LinkedHashMap<String, Folder>()
        context.contentResolver.query(
            Media.EXTERNAL_CONTENT_URI, arrayOf(Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATA),
            null, null, Media.BUCKET_DISPLAY_NAME + " ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val bid = cursor.getString(0)
                counts[bid] = (counts[bid] ?: 0) + 1
                folders[bid] = Folder(cursor.getString(1), bid, counts[bid].toString(), File(cursor.getString(2)).parent ?: "")
            }
        }
        return ArrayList(folders.values)
    }

    /**
     * The videos of one bucket, sorted by name (0), date added (1) or size (2).
     */
    fun getAllVideo(bucketId: String, sortOrder: Int, asc: Boolean): List<VideoItem> {
        val column = when (sortOrder) {
            1 -> Media.DATE_ADDED
            2 -> Media.SIZE
            else -> Media.DISPLAY_NAME
        }
        val videos = ArrayList<VideoItem>()
        context.contentResolver.query(
            Media.EXTERNAL_CONTENT_URI, arrayOf(Media.DISPLAY_NAME, Media.DURATION, Media.SIZE, Media.DATA),
            Media.BUCKET_ID + "=?", arrayOf(bucketId), column + if (asc) " ASC" else " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val seconds = cursor.getLong(1) / 1000
                val duration = if (seconds >= 3600) String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                else String.format("%d:%02d", seconds / 60, seconds % 60)
                videos.add(VideoItem(cursor.getString(0), duration, Formatter.formatShortFileSize(context, cursor.getLong(2)), cursor.getString(3)))
            }
        }
        return videos
    }
}
