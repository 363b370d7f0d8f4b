/*
 * Unit tests of single parts: the video pager's players, toArrayImpl, node unlinking and list
 * description. Helper classes build collections whose size disagrees with their items, and
 * circular node lists set by hand, so each test sets up exactly the links it checks.
 */
package com.hd.video.player.ultrahdvideoplayer

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.EMPTY_ARRAY
import unnamed.EmptyState
import unnamed.JobNode
import unnamed.JobSupport
import unnamed.LinkedListNode
import unnamed.ListHead
import unnamed.PlayerCache
import unnamed.PlayerStateListener
import unnamed.SwipeVideoBinding
import unnamed.VideoPagerAdapter
import unnamed.toArrayImpl

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    /** A collection whose size says [size] while its iterator yields [items]. */
    private class Sized(override val size: Int, private val items: List<Any?>) : AbstractCollection<Any?>() {
        /**
         * Only the iterator is real; the tests expect toArrayImpl to follow it rather than size.
         */
        override fun iterator() = items.iterator()
    }

    private class Node(job: JobSupport, private val name: String) : JobNode<JobSupport>(job) {
        /**
         * A name makes the node readable in describeList output.
         */
        override fun toString() = name
    }

    /**
     * Sets each node's links directly into a ring of head, then nodes, then head again, without
     * removing them from any earlier list.
     */
    private fun link(head: LinkedListNode, vararg nodes: LinkedListNode) {
        var last = head
        for (node in nodes) {
            last.next = node
            node.prev = last
            last = node
        }
        last.next = head
        head.prev = last
    }

    @Test
    fun pagerKeepsOneLoopingPlayerAClipAndReleasesItWhenRecycled() {
        // The cache is a global map, so it is emptied first to keep other tests' players out.
        PlayerCache.players.clear()
        val context = RuntimeEnvironment.getApplication()
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        list.adapter = VideoPagerAdapter(context, listOf("clip", "AD"))
        rows(list)
        val player = PlayerCache.players[0]!!
        // Only the clip at position 0 gets a player; the "AD" item gets none.
        assertEquals(setOf(0), PlayerCache.players.keys)
        // Its URI ends with the clip's file name, it waits without playing, and it repeats the one
        // clip.
        assertTrue(player.currentMediaItem!!.playbackProperties!!.uri.toString().endsWith("/videos/clip.mp4"))
        assertFalse(player.playWhenReady)
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        val holder = list.findViewHolderForAdapterPosition(0) as VideoPagerAdapter.VideoViewHolder
        assertSame(player, holder.binding.playerView.player)
        assertTrue(holder.binding.playerView.useController)

        list.adapter!!.notifyItemChanged(0)
        rows(list)
        // Rebinding position 0 puts a new player under the same key.
        assertNotSame(player, PlayerCache.players[0])
        val second = PlayerCache.players[0]!!
        list.adapter = null
        // Removing the adapter recycles the holder; the player's playback thread ending within 5 s
        // shows the player was released.
        second.playbackLooper.thread.join(5000)
        assertFalse(second.playbackLooper.thread.isAlive)

        val swipe = SwipeVideoBinding.bind(View.inflate(context, R.layout.swipe_video, null))
        val listener = PlayerStateListener(swipe.playerView, swipe.pBar)
        // Buffering shows the progress bar, and ready hides it.
        listener.onPlaybackStateChanged(Player.STATE_BUFFERING)
        assertEquals(View.VISIBLE, swipe.pBar.visibility)
        listener.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(View.GONE, swipe.pBar.visibility)
    }

    @Test
    fun toArrayTrustsTheIteratorOverTheSize() {
        assertArrayEquals(arrayOf(1, 2, 3), toArrayImpl(listOf(1, 2, 3)))
        // An empty collection returns the shared EMPTY_ARRAY itself.
        assertSame(EMPTY_ARRAY, toArrayImpl(emptyList<Any>()))
        // A size of 5 with two items gives two, and a size of 2 with four items gives all four.
        assertArrayEquals(arrayOf(1, 2), toArrayImpl(Sized(5, listOf(1, 2))))
        assertArrayEquals(arrayOf(1, 2, 3, 4), toArrayImpl(Sized(2, listOf(1, 2, 3, 4))))
    }

    @Test
    fun toArrayFillsTheCallersArrayOrOneOfItsType() {
        val large = arrayOf<Any?>("x", "x", "x", "x")
        // A big enough array is filled in place, with the slot after the last item set to null and
        // later slots kept.
        assertSame(large, toArrayImpl(listOf(1, 2), large))
        assertArrayEquals(arrayOf(1, 2, null, "x"), large)
        @Suppress("UNCHECKED_CAST")
        val small = arrayOfNulls<String>(1) as Array<Any?>
        // A too-small array is replaced by a new one of the same component type, here String.
        val grown = toArrayImpl(listOf("a", "b"), small)
        assertEquals(String::class.java, grown.javaClass.componentType)
        assertArrayEquals(arrayOf("a", "b"), grown)
        // Three items grow past two slots, and one item in two slots, with a claimed size of 3,
        // gives a one-item array.
        assertArrayEquals(arrayOf(1, 2, 3), toArrayImpl(Sized(2, listOf(1, 2, 3)), arrayOfNulls(2)))
        assertArrayEquals(arrayOf(1), toArrayImpl(Sized(3, listOf(1)), arrayOfNulls(2)))
        val empty = arrayOf<Any?>("x", "y")
        assertSame(empty, toArrayImpl(emptyList<Any>(), empty))
        assertArrayEquals(arrayOf(null, "y"), empty)
        assertThrows(NullPointerException::class.java) { toArrayImpl(listOf(1), null) }
    }

    @Test
    fun unlinkClearsTheJobStateOrLeavesItsList() {
        val job = JobSupport()
        val alone = Node(job, "alone")
        JobSupport.STATE_UPDATER.set(job, alone)
        // A node that is itself the job's state resets the state to EMPTY.
        alone.unlink()
        assertSame(EmptyState.EMPTY, job.state())

        val head = ListHead()
        val (a, b) = Node(job, "a") to Node(job, "b")
        link(head, a, b)
        JobSupport.STATE_UPDATER.set(job, head)
        // A node under the job's list head leaves the list, joining head and b.
        a.unlink()
        assertSame(b, head.next)
        assertSame(head, b.next)

        val other = Node(job, "other")
        JobSupport.STATE_UPDATER.set(job, other)
        // When the state is another node, b's unlink leaves both the state and the list as they
        // were.
        b.unlink()
        assertSame(other, job.state())
        assertSame(b, head.next)
    }

    @Test
    fun describeListNamesOnlyTheJobNodes() {
        val head = ListHead()
        // An empty list prints its state with empty brackets.
        assertEquals("List{Active}[]", head.describeList("Active"))
        val job = JobSupport()
        link(head, Node(job, "a"), LinkedListNode(), Node(job, "b"))
        // Plain LinkedListNodes are skipped, and only JobNodes are named, in list order.
        assertEquals("List{New}[a, b]", head.describeList("New"))
    }
}
