/*
 * Takes the BillingViewModel scoped to this activity and observes its gold status while the
 * activity is alive, rewriting one text view on each new value. The purchased message appears only
 * for a non-null, entitled status; a null or not-entitled status gives the not-purchased message.
 */
package orz.kassy.latlonglabviewer.ui

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.kotlin.trivialdrive.viewmodels.BillingViewModel

import orz.kassy.latlonglabviewer.R

/**
 * Shows whether the paid features (convenience-store search, route creation) are purchased.
 */
class PurchaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        val status = findViewById<TextView>(R.id.txtPurchaseStatus)
        ViewModelProviders.of(this).get(BillingViewModel::class.java).goldStatusLiveData.observe(this, Observer { goldStatus ->
            status.text = if (goldStatus != null && goldStatus.entitled) "購入済みです" else "有料機能は未購入です"
        })
    }
}
