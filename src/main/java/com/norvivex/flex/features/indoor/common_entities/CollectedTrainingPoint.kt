/*
 * Holds one training sample: its beacon readings, a time, an optional point and a level number. It
 * converts the sample into the PositionBeaconMeasure request bean. equals and hashCode compare the
 * time, the point and the number of readings, never the readings themselves.
 */
package com.norvivex.flex.features.indoor.common_entities

import android.annotation.SuppressLint

import com.norvivex.connectiongateway.retrofit.beans.BeaconMeasureValue
import com.norvivex.connectiongateway.retrofit.beans.BeaconReport
import com.norvivex.connectiongateway.retrofit.beans.GPSCoordinates
import com.norvivex.connectiongateway.retrofit.beans.PixelCoordinates
import com.norvivex.connectiongateway.retrofit.beans.PositionBeaconMeasure

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("unused")
data class CollectedTrainingPoint(
        internal var beaconMeasureValueList: List<BeaconMeasureValue>,
        internal var time: Long,
        internal var point: SimplePoint? = null,
        internal var levelNumber: Int) {

    /**
     * Each reading becomes a BeaconReport with only its code, its signal level as a float and its
     * type set. The timestamp is the current time, not the time field. The point goes into either
     * pixel or GPS coordinates, depending on the flag, and the other is null. A missing point
     * gives (0.0, 0.0).
     */
    fun toPositionBeaconMeasure(useGlobalCoordinate: Boolean): PositionBeaconMeasure {
        val beaconReports = beaconMeasureValueList.map {
            BeaconReport(null,
                    null, null, null,
                    it.beaconCode,
                    it.signalLevel?.toFloat(), it.beaconType)
        }
        return PositionBeaconMeasure(
                null,
                null,
                null,
                levelNumber,
                null,
                dateFormatter.format(Date()),
                if (!useGlobalCoordinate) PixelCoordinates(point?.x?.toDouble() ?: 0.0, point?.y?.toDouble() ?: 0.0) else null,
                if (useGlobalCoordinate) GPSCoordinates(point?.x?.toDouble() ?: 0.0, point?.y?.toDouble() ?: 0.0) else null,
                beaconReports)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as CollectedTrainingPoint

        if (time != other.time) return false
        if (point != other.point) return false
        // Two samples with the same time and point and three readings each are equal, even when
        // the readings differ.
        if (beaconMeasureValueList.size != other.beaconMeasureValueList.size) return false

        return true
    }

    override fun hashCode(): Int {
        var result = time.hashCode()
        result += point?.hashCode() ?: 0
        // Uses the same three inputs as equals, so equal samples get equal hash codes.
        result += beaconMeasureValueList.size
        result *= 31
        return result
    }

    companion object {
        @SuppressLint("ConstantLocale")
        val dateFormatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)
    }
}
