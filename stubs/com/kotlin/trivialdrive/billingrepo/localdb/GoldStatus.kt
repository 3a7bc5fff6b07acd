// Stand-in for a billing service's gold-status record (billing can't run here): whether the user
// is entitled to the paid features.
package com.kotlin.trivialdrive.billingrepo.localdb

data class GoldStatus(val entitled: Boolean)
