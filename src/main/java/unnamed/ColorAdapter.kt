/*
 * Builds one square swatch view per colour resource in code, with no layout file, and binds its
 * colour and its tap handler by position.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * The theme sheet's colour swatches. A tap stores the swatch's position as "theme" and recreates
 * the screen, whose onCreate then sets that theme.
 */
class ColorAdapter(private val context: Context, private val colors: IntArray) :
    RecyclerView.Adapter<ColorAdapter.ColorHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorHolder {
        // 48 dp in pixels, for example 96 px at density 2, with a quarter of that (24 px) as the
        // margin on every side.
        val size = (48 * context.resources.displayMetrics.density).toInt()
        val swatch = View(context)
        swatch.layoutParams = RecyclerView.LayoutParams(size, size).apply { setMargins(size / 4, size / 4, size / 4, size / 4) }
        return ColorHolder(swatch)
    }

    override fun onBindViewHolder(holder: ColorHolder, position: Int) {
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, colors[position]))
        holder.itemView.setOnClickListener {
            // Reads adapterPosition at tap time rather than the bound position, and commits
            // synchronously so the index is written before recreate runs.
            AppPreferences.preferences.edit().putInt("theme", holder.adapterPosition).commit()
            (context as Activity).recreate()
        }
    }

    override fun getItemCount(): Int = colors.size

    class ColorHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
