// Stand-in for Android's media store, the device's content provider under the authority "media",
// which Robolectric lacks. One SQLite table of videos serves the MediaStore.Video and
// MediaStore.Files URIs; projection, selection, arguments and sort order go through to SQLite,
// and deleting a row deletes its file, as on the device. The start registers it and fills it.
package unnamed

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Video.Media
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, " +
                "bucket_id TEXT, bucket_display_name TEXT, duration INTEGER, _size INTEGER, date_added INTEGER)"
        )
        return true
    }

    // A URI that ends in a row id (".../video/media/7") selects that row as well.
    private fun <T> withId(uri: Uri, selection: String?, args: Array<String>?, run: (String?, Array<String>?) -> T): T {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return run(selection, args)
        return run(if (selection == null) "_id=?" else "_id=? AND ($selection)", arrayOf(id.toString()) + (args ?: emptyArray()))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        withId(uri, selection, args) { where, whereArgs -> db.query("files", projection, where, whereArgs, null, null, sortOrder) }

    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, db.insert("files", null, values).toString())

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        withId(uri, selection, args) { where, whereArgs -> db.update("files", values, where, whereArgs) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        withId(uri, selection, args) { where, whereArgs ->
            db.query("files", arrayOf("_data"), where, whereArgs, null, null, null).use {
                while (it.moveToNext()) File(it.getString(0)).delete()
            }
            db.delete("files", where, whereArgs)
        }

    /**
     * Gives null for every URI in this stub, where the device's media store reports a MIME type
     * for its video URIs.
     */
    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        query(uri, arrayOf("_data"), null, null, null).use {
            if (!it.moveToFirst()) throw FileNotFoundException(uri.toString())
            // The mode is ignored and the file always opens read-only, where the device's media
            // store honours a write mode.
            ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
        }

    companion object {
        private val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mkv", "webm", "3gp", "avi", "mov", "ts", "flv", "wmv")

        /**
         * Adds a row for each video file below [folder], as the device's media scanner does.
         */
        @JvmStatic
        fun fill(context: Context, folder: File) {
            folder.walk().filter { it.isFile && it.extension.lowercase() in VIDEO_EXTENSIONS }.forEach { file ->
                val parent = file.parentFile!!
                val retriever = MediaMetadataRetriever()
                val duration = runCatching {
                    retriever.setDataSource(file.absolutePath)
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
                }.getOrNull() ?: 0L
                retriever.release()
                context.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                    put(Media.DATA, file.absolutePath)
                    put(Media.DISPLAY_NAME, file.name)
                    put(Media.BUCKET_ID, parent.absolutePath.lowercase().hashCode().toString())
                    put(Media.BUCKET_DISPLAY_NAME, parent.name)
                    put(Media.DURATION, duration)
                    put(Media.SIZE, file.length())
                    // Uses the file's modification time, where the device's media store records
                    // when the file was added.
                    put(Media.DATE_ADDED, file.lastModified() / 1000)
                })
            }
        }
    }
}
