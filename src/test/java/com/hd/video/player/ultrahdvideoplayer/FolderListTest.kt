/*
 * Robolectric tests of the folder screen as the launcher starts it, each on its own temporary
 * folder of clips put into the media store. They check the folder rows with ad rows between them,
 * the permission dialog's two ways out, reloading, opening a folder past an ad, the optional extra
 * row, the theme sheet, and the share and rate links.
 */
package com.hd.video.player.ultrahdvideoplayer

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hd.video.player.ultrahdvideoplayer.activity.FolderListActivity
import com.hd.video.player.ultrahdvideoplayer.activity.VideoListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FolderListTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Five folders with 1, 2, 1, 1 and 3 clips, all under one new temporary folder.
     */
    private fun fiveFolders() = fillMediaStore(videoTree(tmp.newFolder(), "a" to 1, "b" to 2, "c" to 1, "d" to 1, "e" to 3))

    private fun list(activity: android.app.Activity) = activity.findViewById<RecyclerView>(R.id.rec)

    @Test
    fun startListsTheFoldersWithAnAdRowAfterEveryFourth() {
        fiveFolders()
        val activity = startApp().get()
        assertEquals("Video folders", activity.findViewById<Toolbar>(R.id.toolbar2).title)
        // Four folder rows, then an ad row, then the fifth folder.
        assertEquals(listOf("a | 1 Videos", "b | 2 Videos", "c | 1 Videos", "d | 1 Videos", "[ad]", "e | 3 Videos"), rows(list(activity)))
    }

    @Test
    fun refusedPermissionExplainsAndLeadsToTheAppSettings() {
        fiveFolders()
        val activity = startApp(grant = false).get()
        // A refusal leaves the list empty, and itemCount counts as 0 when no adapter is set.
        assertEquals(0, list(activity).adapter?.itemCount ?: 0)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Need Permissions", shadowOf(dialog).title)
        // The positive button opens this app's details page in the system settings and closes the
        // dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + activity.packageName, settings.dataString)
        assertFalse(dialog.isShowing)

        answer(activity, grant = false)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A second refusal brings the dialog back; its negative button closes it and asks again,
        // which the platform does by starting an activity with ACTION_REQUEST_PERMISSIONS.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aGrantAfterTheSpinnerShowsTheFolders() {
        fiveFolders()
        val activity = startApp(grant = null).get()
        // No answer comes at start; four seconds pass, beyond the spinner, before the grant.
        idle(4)
        answer(activity, grant = true)
        assertEquals(View.VISIBLE, list(activity).visibility)
        // Five folder rows and one ad row.
        assertEquals(6, rows(list(activity)).size)
    }

    @Test
    fun menuRefreshAndSwipeLoadTheFoldersAgain() {
        fillMediaStore(videoTree(tmp.newFolder(), "a" to 1))
        val activity = startApp().get()
        // Clips added after start appear only once the refresh menu item runs the query again.
        videoTree(tmp.newFolder("more"), "b" to 2).let { unnamed.MediaStoreProvider.fill(activity, it) }
        activity.findViewById<Toolbar>(R.id.toolbar2).menu.performIdentifierAction(R.id.refresh, 0)
        assertEquals(View.VISIBLE, list(activity).visibility)
        assertEquals(listOf("a | 1 Videos", "b | 2 Videos"), rows(list(activity)))

        videoTree(tmp.newFolder("again"), "c" to 1).let { unnamed.MediaStoreProvider.fill(activity, it) }
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
        swipe.isRefreshing = true
        // The swipe listener is read from the private mListener field, since the layout has no
        // getter for it; the reload must also end the refreshing state.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertFalse(swipe.isRefreshing)
        assertEquals(View.VISIBLE, list(activity).visibility)
        // Three folders, fewer than four, so there is no ad row.
        assertEquals(3, rows(list(activity)).size)
    }

    @Test
    fun aTapOpensTheFolderAlsoPastAnAdRow() {
        fiveFolders()
        val activity = startApp().get()
        // Position 5 is folder "e", one past the ad row at 4, so the tap has to map the adapter
        // position past the ad.
        row(list(activity), 5).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoListActivity::class.java.name, intent.component!!.className)
        assertEquals("e", intent.getStringExtra("name"))
        // The expected bucket id is the hash code of the folder's lower-cased absolute path, as a
        // string.
        assertEquals(File(tmp.root.listFiles()!![0], "e").absolutePath.lowercase().hashCode().toString(), intent.getStringExtra("id"))
    }

    @Test
    fun aTapWhileTheAdLoadsWaitsThenOpensTheFolderWhenTheAdFails() {
        fiveFolders()
        // Built without setup's visible step and without idling, so the ad is still loading when
        // the row is tapped.
        val activity = Robolectric.buildActivity(FolderListActivity::class.java).create().start().resume().get()
        answer(activity, true)
        row(list(activity), 0).performClick()
        val waiting = ShadowDialog.getLatestDialog()
        // A waiting dialog shows until the ad fails; idling lets the failure arrive, after which
        // the folder opens and the dialog closes.
        assertTrue(waiting.isShowing)
        idle()
        assertEquals("a", shadowOf(activity).nextStartedActivity.getStringExtra("name"))
        assertFalse(waiting.isShowing)
    }

    @Test
    fun theRemoteConfigNameAddsARowFourthOrLast() {
        // remote_config.properties is written beside robolectric.properties on the test classpath
        // and deleted in finally, so no other test sees it.
        val config = File(javaClass.getResource("/robolectric.properties")!!.toURI().resolve("remote_config.properties"))
        config.writeText("name=Promo\n")
        try {
            fiveFolders()
            // With five folders the extra row is fourth, and the ad row still follows the fourth
            // row.
            assertEquals(listOf("a | 1 Videos", "b | 2 Videos", "c | 1 Videos", "Promo | Videos", "[ad]", "d | 1 Videos"), rows(list(startApp().get())).take(6))
            fillMediaStore(videoTree(tmp.newFolder(), "x" to 1, "y" to 1))
            // With two folders the extra row comes last, and there is no ad row.
            assertEquals(listOf("x | 1 Videos", "y | 1 Videos", "Promo | Videos"), rows(list(startApp().get())))
        } finally {
            config.delete()
        }
    }

    @Test
    fun aThemeColourIsStoredAndTakenByBothListScreens() {
        fiveFolders()
        val controller = startApp()
        controller.get().findViewById<Toolbar>(R.id.toolbar2).menu.performIdentifierAction(R.id.theme, 0)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        // Taps swatch 2; idling lets the recreated screen take the theme.
        row(sheet.findViewById(R.id.colorrec), 2).performClick()
        idle()
        val purple = Color.parseColor("#9C27B0")
        val activity = controller.get() as FolderListActivity
        // 6 is only the default for a missing key; the stored value must be 2.
        assertEquals(2, unnamed.AppPreferences.preferences.getInt("theme", 6))
        assertEquals(purple, (activity.findViewById<Toolbar>(R.id.toolbar2).background as ColorDrawable).color)
        val videos = tapRow(activity, 0, VideoListActivity::class.java).get()
        // The video list opened from this screen uses the same stored theme.
        assertEquals(purple, (videos.findViewById<Toolbar>(R.id.toolbar2).background as ColorDrawable).color)
    }

    @Test
    fun shareAndRateSendTheStoreLink() {
        fiveFolders()
        val activity = startApp().get()
        val link = "https://play.google.com/store/apps/details?id=" + activity.packageName
        val menu = activity.findViewById<Toolbar>(R.id.toolbar2).menu
        menu.performIdentifierAction(R.id.share, 0)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text ends with the app's store link, and rate opens that link directly.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
        menu.performIdentifierAction(R.id.rate, 0)
        val rate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(link, rate.dataString)

        // The video list's menu sends the same link.
        val videos = tapRow(activity, 0, VideoListActivity::class.java).get()
        videos.findViewById<Toolbar>(R.id.toolbar2).menu.performIdentifierAction(R.id.share, 0)
        assertTrue(shadowOf(videos).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
        videos.findViewById<Toolbar>(R.id.toolbar2).menu.performIdentifierAction(R.id.rate, 0)
        assertEquals(link, shadowOf(videos).nextStartedActivity.dataString)
    }
}
