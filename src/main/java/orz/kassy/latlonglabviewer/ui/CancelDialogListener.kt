/*
 * Dialog button listener that cancels its dialog, whichever button was pressed.
 */
package orz.kassy.latlonglabviewer.ui

import android.content.DialogInterface

class CancelDialogListener : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.cancel()
    }
}
