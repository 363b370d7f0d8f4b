/*
 * Shows a RecyclerView list that mixes video folders with native ad slots, picking the row kind
 * from the runtime type of each entry in items. getItemViewType maps Folder entries to 0 and every
 * other entry to adViewType. onCreateViewHolder inflates the matching layout and wraps it in
 * FolderHolder or AdsHolder, and onBindViewHolder fills it. Folder rows show a name, a count and a
 * tinted icon, and report taps through clickInterface. Ad rows request a native ad on every bind,
 * using a unit id read from remote config.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.hd.video.player.ultrahdvideoplayer.R
import com.hd.video.player.ultrahdvideoplayer.model.Folder

class FolderAdapter(
    val context: Context, val items: List<Any>,
    val tintColor: Int,val clickInterface: FolderClickListener,) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for any entry that is not a Folder; folder rows use the literal 0 instead.
     */
    val adViewType = 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Uses the holder's current adapter position rather than the position argument, so the
        // type check and the list lookup read the same index.
        if (getItemViewType(holder.adapterPosition) == 0) {
            val folder = items[holder.adapterPosition] as Folder
            (holder as FolderHolder).binding.name.text = folder.bucket
            // A size string of exactly "0" shows just "Videos"; any other value is prefixed, so
            // "12" becomes "12 Videos".
            holder.binding.duration.text = if (folder.size == "0")  "Videos" else "${folder.size} Videos"
            holder.binding.imageView2.imageTintList = ContextCompat.getColorStateList(context,tintColor)
        } else {
            // Build a native ad loader for the ad unit taken from remote config
            val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val adUnitId: String? = remoteConfig.getString("native")
            // A new loader and request are built on every bind of an ad row, so an ad row that is
            // bound again loads another ad.
            AdLoader.Builder(context, adUnitId).forUnifiedNativeAd { nativeAd ->
                    (holder as AdsHolder).binding.nativeAdView.headlineView = holder.binding.headline
                    holder.binding.nativeAdView.bodyView = holder.binding.body
                    holder.binding.nativeAdView.iconView = holder.binding.icon
                    holder.binding.nativeAdView.callToActionView = holder.binding.cta

                    // A null field leaves that view's existing text unchanged.
                    if (nativeAd.headline != null) {
                        holder.binding.headline.text = nativeAd.headline
                    }

                    if (nativeAd.callToAction != null) {
                        holder.binding.cta.text = nativeAd.callToAction
                    }

                    if (nativeAd.body != null) {
                        holder.binding.body.text = nativeAd.body
                    }

                    val icon = nativeAd.icon
                    if (icon != null) {
                        holder.binding.icon.setImageDrawable(icon.drawable)
                    }
                    // Attaches the ad only after its headline, body, icon and call-to-action views
                    // have been assigned above.
                    holder.binding.nativeAdView.setNativeAd(nativeAd)
            }.build().loadAd(AdRequest.Builder().build())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == adViewType) {
            val binding = NativeitemAdsBinding.bind(
                LayoutInflater.from(context).inflate(R.layout.nativeitem_ads, parent, false)
            )
            return AdsHolder(binding.root)
        } else {
            val binding = FolderCardBinding.bind(
                LayoutInflater.from(context).inflate(R.layout.folder_card, parent, false)
            )
            val holder = FolderHolder(binding.root)
            // Reads adapterPosition at click time, so the reported index is the row's current
            // position in items, and that position counts ad entries too.
            binding.root.setOnClickListener {
                clickInterface.onFolderClick(holder.adapterPosition)
            }
            return holder
        }
    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any entry that is not a Folder, whatever its type, becomes an ad row.
        return when (items[position]) {
            is Folder -> 0
            else -> adViewType
        }
    }


    class FolderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val binding = FolderCardBinding.bind(itemView)
    }

    class AdsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val binding = NativeitemAdsBinding.bind(itemView)
    }
}
