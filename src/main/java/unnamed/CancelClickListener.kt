/*
 * A stateless button listener that cancels the dialog it was clicked in.
 */
package unnamed

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.cancel()
}
