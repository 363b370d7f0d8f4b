/*
 * Feeds a RecyclerView with a list that mixes VideoItem rows and native-ad rows, where any other
 * element is shown as an ad whose unit id is read from Firebase Remote Config. A tap hands the
 * position and list to the click listener. A long press starts a support action mode, and from
 * then on taps toggle selections held by adapter position. The mode's menu plays the selected
 * videos in VideoPlayerActivity or, after a confirm dialog, deletes them through MediaStore and
 * drops entries from originalList. Ending the mode clears the selection, and a Filter narrows the
 * shown list by name.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.hd.video.player.ultrahdvideoplayer.R
import com.hd.video.player.ultrahdvideoplayer.activity.VideoPlayerActivity
import com.hd.video.player.ultrahdvideoplayer.model.VideoItem

import java.io.File
import java.util.ArrayList
import java.util.Locale

class VideoAdapter(
    private val context: Context, list: MutableList<Any>,
    private val showSize: Boolean, private val videoClickListener: OnVideoClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * The list on screen; it starts as the constructor list and is replaced by the filter's
     * results.
     */
    private var items: MutableList<Any> = list
    /**
     * The very list passed in, never reassigned; the filter reads from it and deletion removes
     * from it.
     */
    private val originalList: MutableList<Any>
    private var actionMode: ActionMode? = null
    /**
     * True from the first long press until onDestroyActionMode resets it; it decides whether a tap
     * opens or toggles.
     */
    private var selectionMode = false
    /**
     * Positions in items; unselecting deletes the key instead of storing false, so size() is the
     * selected count.
     */
    private val selectedItems = SparseBooleanArray()
    /**
     * View type for elements that are not VideoItem; video rows use 0.
     */
    private val adsViewType = 1

    init {
        originalList = list
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // An ad row makes a new AdLoader request on every bind, using the remote config key native
        // as its unit id.
        if (getItemViewType(holder.adapterPosition) == adsViewType) {
            val builder = AdLoader.Builder(context, FirebaseRemoteConfig.getInstance().getString("native"))
            // Wires the NativeAdView's asset views to the binding, fills each only when the ad
            // supplies that asset, then attaches the ad.
            val adLoader = builder.forUnifiedNativeAd { nativeAd ->
                (holder as AdsHolder).binding.nativeAdView.headlineView =
                    holder.binding.headline
                holder.binding.nativeAdView.bodyView = holder.binding.body
                holder.binding.nativeAdView.iconView = holder.binding.icon
                holder.binding.nativeAdView.callToActionView = holder.binding.cta
                if (nativeAd.headline != null) holder.binding.headline.setText(nativeAd.headline)
                if (nativeAd.callToAction != null) holder.binding.cta.text = nativeAd.callToAction
                if (nativeAd.body != null) holder.binding.body.text = nativeAd.body
                val icon = nativeAd.icon
                if (icon != null) holder.binding.icon
                    .setImageDrawable(icon.drawable)
                holder.binding.nativeAdView.setNativeAd(nativeAd)
            }.build()
            adLoader.loadAd(AdRequest.Builder().build())
        } else {
            val binding = (holder as VideoHolder).binding
            val videoItem = items[holder.adapterPosition] as VideoItem
            binding.name.text = videoItem.displayName
            binding.duration.text = videoItem.duration
            if (showSize) binding.size.text = videoItem.size
            Glide.with(context)
                .load(videoItem.data)
                .into(binding.thumbnail)
            // SparseBooleanArray answers false for absent keys, so a recycled view never keeps a
            // stale selected state.
            binding.cardView.isSelected = selectedItems[holder.adapterPosition]
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == adsViewType) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.nativeitem_ads, parent, false)
            val adsBinding = NativeitemAdsBinding.bind(view)
            return AdsHolder(adsBinding.root)
        }
        val binding = VideoListBinding.inflate(LayoutInflater.from(context), parent, false)
        val videoHolder = VideoHolder(binding.root)
        // In selection mode, removing the last selection finishes the mode and returns early, so
        // the title is not updated for that tap.
        videoHolder.binding.root.setOnClickListener { view ->
            val position = videoHolder.adapterPosition
            if (!selectionMode) {
                videoClickListener.onItemClick(position, items)
            } else {
                if (selectedItems[position]) {
                    view.isSelected = false
                    selectedItems.delete(position)
                    if (selectedItems.size() == 0) {
                        actionMode!!.finish()
                        notifyDataSetChanged()
                        return@setOnClickListener
                    }
                } else {
                    view.isSelected = true
                    selectedItems.put(position, true)
                }
                // Example: three selected positions give the title 3 selected.
                val title = String.format("%d selected", selectedItems.size())
                actionMode!!.title = title
            }
        }
        // Starts the mode if none is running and rebinds every row, then toggles the pressed
        // position as a tap would. Returning true consumes the press, so no click follows.
        videoHolder.binding.root.setOnLongClickListener { view ->
            val position = videoHolder.adapterPosition
            if (actionMode == null) {
                val appCompatActivity = context as AppCompatActivity
                actionMode = appCompatActivity.delegate.startSupportActionMode(actionModeCallback)
                notifyDataSetChanged()
            }
            selectionMode = true
            if (selectedItems[position]) {
                view.isSelected = false
                selectedItems.delete(position)
                // Unselecting the only selected row ends the mode.
                if (selectedItems.size() == 0) actionMode!!.finish()
            } else {
                view.isSelected = true
                selectedItems.put(position, true)
            }
            val title = String.format("%d selected", selectedItems.size())
            actionMode?.title = title
            true
        }
        return videoHolder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any element that is not a VideoItem is treated as an ad row.
        return if (items[position] is VideoItem) 0 else adsViewType
    }

    /**
     * The binding is made on the view given, so it refers to the views the adapter inflated.
     */
    class VideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val binding: VideoListBinding

        init {
            binding = VideoListBinding.bind(itemView)
        }
    }

    class AdsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val binding: NativeitemAdsBinding

        init {
            binding = NativeitemAdsBinding.bind(itemView)
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * An empty constraint restores originalList. Otherwise only VideoItems whose
             * displayName contains the constraint are kept, with both sides lower-cased in
             * Locale.ROOT, so ad rows drop out while filtering. Example: Cat matches my cat clip.
             * A null displayName throws through the !!.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                items = if (constraint.isEmpty()) {
                    originalList
                } else {
                    val filteredList: MutableList<Any> = ArrayList()
                    for (item in originalList) {
                        if (item is VideoItem) {
                            if (item.displayName!!.lowercase(Locale.ROOT).indexOf(
                                    constraint.toString().lowercase(
                                        Locale.ROOT
                                    ), 0) >= 0) filteredList.add(item)
                        }
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = items
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // toMutableList makes a new list, so after publishing, items is a copy rather than
                // originalList itself.
                if (filterResults.values != null) {
                    @Suppress("UNCHECKED_CAST")
                    items = (filterResults.values as List<Any>).toMutableList()
                    notifyDataSetChanged()
                }
            }
        }
    }

    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        // Returning true lets the mode appear with the context_menu items.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.context_menu, menu)
            return true
        }

        // Returning false reports that the menu was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                // keyAt walks keys in ascending order, so the selected videos keep their list
                // order and the player starts at the first one.
                R.id.play -> {
                    val selectedVideos = ArrayList<VideoItem>()
                    for (i in 0 until selectedItems.size()) {
                        val position = selectedItems.keyAt(i)
                        selectedVideos.add(items[position] as VideoItem)
                    }
                    val intent = Intent(context, VideoPlayerActivity::class.java)
                    intent.putExtra("list", selectedVideos)
                    intent.putExtra("position", 0)
                    context.startActivity(intent)
                    actionMode!!.finish()
                }
                R.id.delete -> {
                    // Nothing is removed until DELETE is pressed; CANCEL only closes the dialog
                    // through CancelClickListener.
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Delete videos from device?")
                    val message = selectedItems.size().toString() + " videos will be deleted permanently from device."
                    builder.setMessage(message)
                    builder.setPositiveButton("DELETE") { _, _ ->
                        for (i in 0 until selectedItems.size()) {
                            val position = selectedItems.keyAt(i)
                            val videoItem = items[position] as VideoItem
                            val file = File(videoItem.data!!)
                            val selection = arrayOf(file.absolutePath)
                            val resolver = context.contentResolver
                            val tableUri = MediaStore.Files.getContentUri("external")
                            resolver.delete(tableUri, MediaStore.Files.FileColumns.DATA + "=?", selection)
                            if (file.exists()) resolver.delete(tableUri,
                                MediaStore.Files.FileColumns.DATA + "=?", selection)
                        }
                        // Walks backwards so each removal leaves the lower indices still to be
                        // checked unchanged.
                        for (i in originalList.size - 1 downTo 0) if (selectedItems[i]) originalList.removeAt(i)
                        notifyDataSetChanged()
                        actionMode!!.finish()
                    }
                    builder.setNegativeButton("CANCEL", CancelClickListener)
                    builder.create().show()
                }
                else -> return false
            }
            // Handled ids return true; any other id has already returned false.
            return true
        }

        // Runs however the mode ends; it resets selection state and rebinds all rows so every
        // card's selected look clears.
        override fun onDestroyActionMode(mode: ActionMode) {
            selectionMode = false
            actionMode = null
            selectedItems.clear()
            notifyDataSetChanged()
        }
    }
}
