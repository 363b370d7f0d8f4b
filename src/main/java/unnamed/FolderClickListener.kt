/*
 * Only the position is passed, so the receiver looks the row up in its own list.
 */
package unnamed

/**
 * A tap on a folder row, by its adapter position.
 */
interface FolderClickListener {
    fun onFolderClick(position: Int)
}
