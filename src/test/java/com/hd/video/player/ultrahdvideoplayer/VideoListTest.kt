/*
 * Robolectric tests of VideoListActivity, the screen listing one folder's videos. Each test
 * reaches it by tapping a folder on the start screen after the media store is filled from a
 * temporary folder. Rows are read back as text, a video row as name, duration and size joined by "
 * | " and an ad row as "[ad]". The tests cover ad placement, sorting kept across recreation,
 * search, starting the player, long-press selection with its action bar, confirmed deletion, and
 * leaving by back or up.
 */
package com.hd.video.player.ultrahdvideoplayer

import android.app.Activity
import android.content.DialogInterface
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.hd.video.player.ultrahdvideoplayer.activity.VideoListActivity
import com.hd.video.player.ultrahdvideoplayer.model.VideoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoListTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** The video list of a folder of five clips, v-1 .. v-5, opened from the folder screen. */
    private fun openFolder(): VideoListActivity {
        fillMediaStore(videoTree(tmp.newFolder(), "v" to 5))
        return tapRow(startApp().get(), 0, VideoListActivity::class.java).get()
    }

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rec)

    /**
     * A video row "v-2.mp4 | 0:02 | 32 kB" gives "v-2.mp4"; the ad row has no separator, so "[ad]"
     * stays whole.
     */
    private fun names(activity: Activity) = rows(list(activity)).map { it.substringBefore(" |") }

    private fun menu(activity: Activity) = activity.findViewById<Toolbar>(R.id.toolbar2).menu

    /** Taps the action of the selection's bar whose menu item is [id]. */
    private fun tapAction(view: View, id: Int): Boolean = when {
        // Searches the view tree depth first and stops at the first matching action button. A
        // match counts as tapped whatever performClick returns, and false means the item is not on
        // screen.
        view is ActionMenuItemView && view.itemData.itemId == id -> view.performClick().let { true }
        view is ViewGroup -> (0 until view.childCount).any { tapAction(view.getChildAt(it), id) }
        else -> false
    }

    private fun selectionTitle(activity: Activity): String? {
        // Runs posted work first so that a started or ended action mode shows; null means no
        // selection bar is visible.
        idle()
        val bar = activity.findViewById<View>(androidx.appcompat.R.id.action_mode_bar)
        return if (bar?.visibility != View.VISIBLE) null else bar.findViewById<TextView>(androidx.appcompat.R.id.action_bar_title).text.toString()
    }

    @Test
    fun theFoldersVideosShowWithAnAdRowAfterTheFourth() {
        val activity = openFolder()
        assertEquals("v", activity.findViewById<Toolbar>(R.id.toolbar2).title)
        val shown = rows(list(activity))
        // Five videos plus one ad row after the fourth: v-1 to v-4, the ad, then v-5.
        assertEquals(6, shown.size)
        assertEquals("v-2.mp4 | 0:02 | 32 kB", shown[1])
        assertEquals("[ad]", shown[4])
        val thumbnail = row(list(activity), 0).findViewById<ImageView>(R.id.thumbnail)
        // A Glide tag on the thumbnail shows that Glide was asked to load into it.
        assertNotNull(thumbnail.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
    }

    @Test
    fun sortOrderIsKeptAndCheckedNextTime() {
        val folder = tmp.newFolder("s")
        // Clip lengths of 1, 3 and 2 are expected to make b the smallest file and a the largest.
        // Ages of 100, 300 and 200 seconds before a fixed time make a the oldest and b the newest.
        for ((name, seconds, age) in listOf(Triple("b", 1, 100), Triple("a", 3, 300), Triple("c", 2, 200)))
            File(folder, "$name.mp4").also { wav(it, seconds) }.setLastModified(1_700_000_000_000 - age * 1000L)
        fillMediaStore(folder)
        val activity = tapRow(startApp().get(), 0, VideoListActivity::class.java)
        assertEquals(listOf("a.mp4", "b.mp4", "c.mp4"), names(activity.get()))
        // Name ascending comes first. Size gives b, c, a, date gives a, c, b, and unchecking
        // ascending reverses that.
        menu(activity.get()).performIdentifierAction(R.id.size, 0)
        assertEquals(listOf("b.mp4", "c.mp4", "a.mp4"), names(activity.get()))
        menu(activity.get()).performIdentifierAction(R.id.date, 0)
        assertEquals(listOf("a.mp4", "c.mp4", "b.mp4"), names(activity.get()))
        menu(activity.get()).performIdentifierAction(R.id.asc, 0)
        assertEquals(listOf("b.mp4", "c.mp4", "a.mp4"), names(activity.get()))

        activity.recreate()
        idle()
        // Date order, descending, survives recreation along with its checked menu items.
        assertEquals(listOf("b.mp4", "c.mp4", "a.mp4"), names(activity.get()))
        assertTrue(menu(activity.get()).findItem(R.id.date).isChecked)
        assertFalse(menu(activity.get()).findItem(R.id.asc).isChecked)
        assertFalse(menu(activity.get()).findItem(R.id.name).isChecked)
    }

    @Test
    fun searchKeepsMatchingVideosAndClearingBringsAllBack() {
        val activity = openFolder()
        val search = menu(activity).findItem(R.id.search)
        search.expandActionView()
        val field = search.actionView as SearchView
        // Upper-case "V-3" still matches v-3.mp4, so matching ignores case; waitFor allows for the
        // filtered list arriving later.
        field.setQuery("V-3", false)
        waitFor { rows(list(activity)).size == 1 }
        assertEquals(listOf("v-3.mp4"), names(activity))
        field.setQuery("", false)
        // An empty query restores all five videos and the ad row.
        waitFor { rows(list(activity)).size == 6 }
    }

    @Test
    fun aTapPlaysTheFoldersVideosFromTheTappedOne() {
        val activity = openFolder()
        // Row 5 is v-5, behind the ad row. The position sent is 4 because the list carries only
        // the five videos, without the ad.
        row(list(activity), 5).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val videos = intent.getSerializableExtra("list") as List<VideoItem>
        assertEquals((1..5).map { "v-$it.mp4" }, videos.map { it.displayName })
        assertEquals(4, intent.getIntExtra("position", -1))
    }

    @Test
    fun aLongPressSelectsAndPlayPlaysTheSelection() {
        val activity = openFolder()
        // A long press on v-4 starts selection. Taps then add v-2 and v-5, and a second tap on v-5
        // removes it.
        row(list(activity), 3).performLongClick()
        assertEquals("1 selected", selectionTitle(activity))
        row(list(activity), 1).performClick()
        row(list(activity), 5).performClick()
        assertEquals("3 selected", selectionTitle(activity))
        row(list(activity), 5).performClick()
        assertEquals("2 selected", selectionTitle(activity))
        assertTrue(tapAction(activity.window.decorView, R.id.play))
        val intent = shadowOf(activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        assertEquals(listOf("v-2.mp4", "v-4.mp4"), (intent.getSerializableExtra("list") as List<VideoItem>).map { it.displayName })
        assertEquals(0, intent.getIntExtra("position", -1))
        assertNull(selectionTitle(activity))

        row(list(activity), 0).performLongClick()
        // Deselecting the only selected row, by a tap or a second long press, ends the action
        // mode.
        row(list(activity), 0).performClick()
        assertNull(selectionTitle(activity))
        row(list(activity), 0).performLongClick()
        row(list(activity), 0).performLongClick()
        assertNull(selectionTitle(activity))
    }

    @Test
    fun deleteRemovesTheFilesAndRowsOnlyWhenConfirmed() {
        val activity = openFolder()
        row(list(activity), 0).performLongClick()
        row(list(activity), 2).performClick()
        tapAction(activity.window.decorView, R.id.delete)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete videos from device?", texts(dialog.window!!.decorView)[0])
        // Cancelling the confirmation leaves all six rows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(6, rows(list(activity)).size)

        tapAction(activity.window.decorView, R.id.delete)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains("2 videos will be deleted permanently from device."))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // v-1 and v-3 go, and the ad row keeps its place among the remaining rows instead of
        // moving after a fourth video.
        assertEquals(listOf("v-2.mp4", "v-4.mp4", "[ad]", "v-5.mp4"), names(activity))
        // The temporary root's first entry is the folder that openFolder created; its v subfolder
        // now holds three files, and the store keeps three of its five rows.
        assertEquals(listOf("v-2.mp4", "v-4.mp4", "v-5.mp4"), File(tmp.root.listFiles()!![0], "v").list()!!.sorted())
        activity.contentResolver.query(MediaStore.Files.getContentUri("external"), null, null, null, null)!!.use { assertEquals(3, it.count) }
    }

    @Test
    fun backAndUpLeaveTheScreen() {
        val activity = openFolder()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        val other = tapRow(startApp().get(), 0, VideoListActivity::class.java).get()
        // Up is checked on a second, freshly opened list screen.
        other.onSupportNavigateUp()
        assertTrue(other.isFinishing)
    }
}
