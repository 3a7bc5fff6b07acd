/*
 * Click listener whose onClick does nothing at all.
 */
package orz.kassy.latlonglabviewer.ui

import android.view.View

class NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // NO OP
    }
}
