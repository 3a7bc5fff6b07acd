// Stand-in for a billing service's gas-tank record (billing can't run here): the level bought.
package com.kotlin.trivialdrive.billingrepo.localdb

data class GasTank(val level: Int)
