package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class PositionBeaconMeasureList(
    @SerializedName("pos_bcn_measures")
    var measures: List<PositionBeaconMeasure>
)
