/*
 * The receiver gets the adapter's list untyped, as List<Any>, and casts its items itself.
 */
package unnamed

/**
 * A tap on a video row: its adapter position and the list the adapter shows.
 */
interface OnVideoClickListener {
    fun onItemClick(position: Int, videoArray: List<Any>)
}
