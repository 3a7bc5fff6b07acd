// Stand-in for a billing service (billing can't run here), always answers unpaid: not entitled,
// empty gas tank, no subscriptions. Nothing in the app changes these; only tests post other values.
package com.kotlin.trivialdrive.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.kotlin.trivialdrive.billingrepo.localdb.GasTank
import com.kotlin.trivialdrive.billingrepo.localdb.GoldStatus

class BillingViewModel(application: Application) : AndroidViewModel(application) {
    val goldStatusLiveData: MutableLiveData<GoldStatus> = MutableLiveData(GoldStatus(entitled = false))
    val gasTankLiveData: MutableLiveData<GasTank> = MutableLiveData(GasTank(level = 0))
    val subsSkuDetailsListLiveData: MutableLiveData<List<Any>> = MutableLiveData(emptyList())
}
