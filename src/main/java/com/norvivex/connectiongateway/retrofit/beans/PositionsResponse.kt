package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class PositionsResponse(
    @SerializedName("positions")
    var positions: List<Position> = emptyList()
)
