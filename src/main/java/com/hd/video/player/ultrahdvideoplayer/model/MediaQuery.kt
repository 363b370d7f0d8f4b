/*
 * Runs two media-store queries over external videos: one groups all videos into folders by bucket
 * id, and one lists a single bucket's videos in a chosen order. Both copy each cursor row into
 * memory and close the cursor through use, and a null cursor gives an empty list. Durations become
 * clock strings and sizes become short readable sizes for the lists.
 */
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
        val videos = ArrayList<Array<String>>()
        context.contentResolver.query(
            Media.EXTERNAL_CONTENT_URI, arrayOf(Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATA),
            null, null, Media.BUCKET_DISPLAY_NAME + " ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) videos.add(arrayOf(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
        }
        // groupBy keeps the order in which bucket ids first appear, so the query's name order
        // becomes the folders' order; each folder takes its name and path from its first video,
        // and the path is empty when that file has no parent.
        return videos.groupBy { it[0] }.map { (bid, inFolder) ->
            Folder(inFolder[0][1], bid, inFolder.size.toString(), File(inFolder[0][2]).parent ?: "")
        }
    }

    /**
     * The videos of one bucket, sorted by name (0), date added (1) or size (2).
     */
    fun getAllVideo(bucketId: String, sortOrder: Int, asc: Boolean): List<VideoItem> {
        // Any other sortOrder, including 0, sorts by display name.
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
                // For example, 3725000 ms is 3725 s and gives "1:02:05", while 65000 ms gives
                // "1:05".
                val duration = if (seconds >= 3600) String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                else String.format("%d:%02d", seconds / 60, seconds % 60)
                videos.add(VideoItem(cursor.getString(0), duration, Formatter.formatShortFileSize(context, cursor.getLong(2)), cursor.getString(3)))
            }
        }
        return videos
    }
}
