/*
 * Stores indoor training samples and trained-point markers through a Cupboard DatabaseCompartment.
 * Collected samples become CollectedTrainedData rows, with their beacon measures turned into JSON
 * by one shared Gson and saved as unsent. They are later read back as unsent lists or JSON export
 * batches, flagged as sent by setDataSent, and removed by clearSentData. TrainedPoint rows record
 * the per-level points already trained: setTrainedPoints replaces them and addTrainedPoints
 * appends to them. Coordinates are cut to Int when stored, so every lookup by point matches on the
 * integer part only.
 */
package com.norvivex.flex.features.indoor.repository

import android.content.ContentValues
import android.util.Log
import com.google.gson.Gson
import com.norvivex.connectiongateway.retrofit.beans.BeaconMeasureValue
import com.norvivex.connectiongateway.retrofit.beans.PositionBeaconMeasureList
import com.norvivex.flex.features.indoor.common_entities.CollectedTrainingPoint
import com.norvivex.flex.features.indoor.common_entities.SimplePoint
import com.norvivex.flex.features.indoor.repository.interfaces.TrainDAO
import nl.qbusict.cupboard.CupboardFactory.cupboard
import nl.qbusict.cupboard.DatabaseCompartment
import kotlin.math.min

/**
 * Every operation goes through the nullable store with safe calls, so when it is null the writes
 * are skipped and the existence checks return false.
 */
class CupboardTrainDAO(
    private val store: DatabaseCompartment?
) : TrainDAO {
    companion object {
        private val TAG = CupboardTrainDAO::class.java.simpleName
        /**
         * One Gson instance serializes beacon measures for both the DAO methods and the nested
         * CollectedTrainedData mapping.
         */
        private val gson = Gson()
    }

    override fun putCollectedData(collectedPoints: Collection<CollectedTrainingPoint>) {
        Log.d(TAG, "putCollectedData: put ${collectedPoints.size} items into db")
        // Each point is mapped with a null _id, so Cupboard inserts every one as a new row with
        // sent = false, and the whole list is written in one put call.
        val collectedData = ArrayList<CollectedTrainedData>(collectedPoints.size)
        collectedPoints.forEach { collectedData.add(CollectedTrainedData.from(it)) }
        store?.put(collectedData)
    }

    override fun haveNewData(): Boolean {
        // get() returns the first matching row or null, so this is an existence check for any
        // unsent row on any level.
        val haveNewData: Boolean = store?.query(CollectedTrainedData::class.java)
            ?.withSelection("sent = ?", 0.toString())
            ?.get() != null
        Log.d(TAG, "haveNewData: $haveNewData")
        return haveNewData
    }

    override fun getNotSentPoints(levelNumber: Int): List<SimplePoint> {
        // A HashSet collapses the many samples taken at one spot into a single point and drops
        // their order; null stored coordinates come back as 0f.
        val points = HashSet<SimplePoint>()
        val cursor = store?.query(CollectedTrainedData::class.java)
            ?.withSelection("level_number = ? AND sent = ?", levelNumber.toString(), 0.toString())
            ?.cursor
        cursor.use {
            cupboard().withCursor(cursor)
                .iterate(CollectedTrainedData::class.java)
                .asSequence()
                .forEach { points.add(SimplePoint(it.point_x?.toFloat() ?: 0f, it.point_y?.toFloat() ?: 0f)) }
        }
        Log.d(TAG, "getNotSentPoints: ${points.size} not sent points on level $levelNumber")
        return points.toList()
    }

    override fun getNotSentData(levelNumber: Int?): List<CollectedTrainingPoint> {
        // A null level means all unsent rows; the two branches differ only in their selection.
        val collectedPoints = if (levelNumber != null) {
            store?.query(CollectedTrainedData::class.java)
                ?.withSelection("level_number = ? AND sent = ?", levelNumber.toString(), 0.toString())
                ?.cursor
                .use {
                    cupboard().withCursor(it)
                        .iterate(CollectedTrainedData::class.java)
                        .asSequence()
                        .mapTo(ArrayList(10)) { collectedData ->
                            CollectedTrainedData.toCollectedTrainingPoint(collectedData)
                        }
                }
        } else {
            store?.query(CollectedTrainedData::class.java)
                ?.withSelection("sent = ?", 0.toString())
                ?.cursor
                .use {
                    cupboard().withCursor(it)
                        .iterate(CollectedTrainedData::class.java)
                        .asSequence()
                        .mapTo(ArrayList(10)) { collectedData ->
                            CollectedTrainedData.toCollectedTrainingPoint(collectedData)
                        }
                }
        }
        // When levelNumber is null the let yields null, so the log line ends with the word null.
        Log.d(TAG, "getNotSentData: ${collectedPoints.size} not sent points ${levelNumber?.let { "on level $levelNumber" }}")
        return collectedPoints
    }

    override fun getNotSentDataForExport(useGlobalCoordinate: Boolean, batchSize: Int): List<String> {
        // Reads all unsent rows on every level into one list before the batching starts.
        val notSentData = store?.query(CollectedTrainedData::class.java)
            ?.withSelection("sent = ?", 0.toString())
            ?.cursor
            .use {
                cupboard().withCursor(it)
                    .iterate(CollectedTrainedData::class.java)
                    .map { collectedData -> CollectedTrainedData.toCollectedTrainingPoint(collectedData) }
            }
        Log.d(TAG, "getNotSentDataForExport: ${notSentData.size} not sent points")
        val batches = ArrayList<String>()
        // The list is cut into consecutive batches of batchSize. For example, 25 points with
        // batchSize 10 give the slices 0 to 10, 10 to 20 and 20 to 25, which make three JSON
        // strings. No points give an empty list.
        var fromIndex = 0
        var toIndex = batchSize
        while (fromIndex < notSentData.size) {
            val batch = notSentData.subList(fromIndex, min(toIndex, notSentData.size))
            // Each batch is wrapped in one PositionBeaconMeasureList, in global or local
            // coordinates as requested, and serialized on its own.
            batches.add(gson.toJson(PositionBeaconMeasureList(batch.map { it.toPositionBeaconMeasure(useGlobalCoordinate) })))
            fromIndex = min(toIndex, notSentData.size)
            toIndex += batchSize
        }
        return batches
    }

    override fun setDataSent(sentPoints: Collection<CollectedTrainingPoint>) {
        val sentCollectedDataEntries = ArrayList<CollectedTrainedData>(sentPoints.size)
        // The incoming points are mapped with the same conversion used on insert, so they compare
        // equal to stored rows through the equals that ignores _id and sent.
        val mappedSentPoints = ArrayList<CollectedTrainedData>(sentPoints.size)
        sentPoints.forEach { mappedSentPoints.add(CollectedTrainedData.from(it)) }
        // Only unsent rows are scanned, and each is checked with a linear contains. A stored row
        // is collected when it matches any sent point, so duplicate stored rows are all marked,
        // and the stored copies carry the _id needed for the update.
        store?.query(CollectedTrainedData::class.java)
                ?.withSelection("sent = ?", 0.toString())
                ?.cursor
                .use {
                    cupboard().withCursor(it)
                            .iterate(CollectedTrainedData::class.java)
                            .forEach { collectedData ->
                                if (mappedSentPoints.contains(collectedData))
                                    sentCollectedDataEntries.add(collectedData)
                            }
                }
        Log.d(TAG, "setPointsSent: setting 'sent' to true for ${sentCollectedDataEntries.size} of ${sentPoints.size}")
        // A single ContentValues is reused for every row. The true it holds is what clearSentData
        // later matches with sent = 1.
        val cv = ContentValues(1)
        cv.put("sent", true)
        sentCollectedDataEntries.forEach {
            // Rows are updated one by one by primary key, not by content.
            store?.update(CollectedTrainedData::class.java, cv, "_id = ?", it._id.toString())
        }
    }

    override fun clearSentData() {
        Log.d(TAG, "clearSentData")
        // Deletes only rows already flagged as sent; unsent samples on every level stay.
        store?.delete(CollectedTrainedData::class.java, "sent = ?", 1.toString())
    }

    override fun discardNotSentForPoint(levelNumber: Int, point: SimplePoint) {
        Log.d(TAG, "discardNotSentForPoint: levelNumber: $levelNumber, point: (${point.x}, ${point.y})")
        // The point is cut to Int to match how it was stored, so a point of 3.7 and 5.2 deletes
        // the unsent rows saved at 3 and 5.
        store?.delete(
                CollectedTrainedData::class.java,
                "level_number = ? AND sent = ? AND point_x = ? AND point_y = ?",
                levelNumber.toString(), 0.toString(), point.x.toInt().toString(), point.y.toInt().toString()
        )
    }

    override fun setTrainedPoints(levelNumber: Int, trainedPoints: Collection<SimplePoint>) {
        // Clears the level's existing trained points first, so after the inserts the level holds
        // exactly the given set.
        store?.delete(TrainedPoint::class.java, "level_number = ?", levelNumber.toString())
        Log.d(TAG, "setTrainedPoints: set ${trainedPoints.size} points as trained on level $levelNumber")
        trainedPoints.forEach {
            store?.put(
                TrainedPoint(
                    null,
                    levelNumber,
                    it.x.toInt(),
                    it.y.toInt()
                )
            )
        }
    }

    override fun addTrainedPoints(levelNumber: Int, trainedPoints: Collection<SimplePoint>) {
        Log.d(TAG, "addTrainedPoints: adding ${trainedPoints.size} trained points on level $levelNumber")
        // Unlike setTrainedPoints, nothing is removed or checked first, so a point added twice is
        // stored twice and getTrainedPoints returns it twice.
        trainedPoints.forEach {
            store?.put(
                TrainedPoint(
                    null,
                    levelNumber,
                    it.x.toInt(),
                    it.y.toInt()
                )
            )
        }
    }

    override fun getTrainedPoints(levelNumber: Int): List<SimplePoint> {
        val trainedPoints = mutableListOf<SimplePoint>()
        // Returns the points in cursor order, converting the stored integer coordinates back to
        // whole-number floats.
        store?.query(TrainedPoint::class.java)
            ?.withSelection("level_number = ?", levelNumber.toString())
            ?.cursor
            .use {
                cupboard().withCursor(it)
                    .iterate(TrainedPoint::class.java)
                    .forEach {
                        trainedPoints.add(
                            SimplePoint(
                                it.point_x.toFloat(),
                                it.point_y.toFloat()
                            )
                        )
                    }
            }
        Log.d(TAG, "getTrainedPoints: ${trainedPoints.size} trained points on levelNumber $levelNumber")
        return trainedPoints
    }

    override fun isPointTrained(levelNumber: Int, point: SimplePoint): Boolean {
        // Matches on the truncated coordinates, so any point with the same integer parts counts as
        // trained.
        val isPointTrained: Boolean = store?.query(TrainedPoint::class.java)
                ?.withSelection("level_number = ? AND point_x = ? AND point_y = ?", levelNumber.toString(), point.x.toInt().toString(), point.y.toInt().toString())
                ?.get() != null
        Log.d(TAG, "isPointTrained: (${point.x.toInt()}, ${point.y.toInt()}) level $levelNumber - $isPointTrained")
        return isPointTrained
    }

    override fun haveNewDataInPoint(levelNumber: Int, point: SimplePoint): Boolean {
        // Like haveNewData, but limited to one level and the truncated coordinates of one point.
        val haveNewData: Boolean = store?.query(CollectedTrainedData::class.java)
            ?.withSelection("level_number = ? AND point_x = ? AND point_y = ? AND sent = ?",
                levelNumber.toString(), point.x.toInt().toString(), point.y.toInt().toString(), 0.toString())
            ?.get() != null
        Log.d(TAG, "haveNewDataInPoint: (${point.x.toInt()}, ${point.y.toInt()}) level $levelNumber - $haveNewData")
        return haveNewData
    }

    /**
     * One row per collected sample. The property names double as column names in the raw
     * selections above, such as sent, level_number, point_x and point_y.
     */
    data class CollectedTrainedData(
        var _id: Long? = null,
        var sent: Boolean = false,
        var beacons_measures: String = "",
        var time: Long = 0,
        var point_x: Int? = null,
        var point_y: Int? = null,
        var level_number: Int = 0
    ) {
        // _id and sent are ignored so that stored rows match freshly mapped points
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CollectedTrainedData

            if (time != other.time) return false
            if (beacons_measures != other.beacons_measures) return false
            if (point_x != other.point_x) return false
            if (point_y != other.point_y) return false
            return level_number == other.level_number
        }

        override fun hashCode(): Int {
            // Built from the same five fields that equals compares, so rows equal by content hash
            // alike and the contains check in setDataSent stays consistent.
            var result = time.hashCode() + beacons_measures.hashCode() + level_number.hashCode() * 31
            result = result * 31 + (point_x?.hashCode() ?: 0)
            result += point_y?.hashCode() ?: 0
            return result
        }

        companion object {
            /**
             * A sample with no point stores null coordinates, and fractions are truncated, so 2.9
             * becomes 2.
             */
            fun from(collectedPoint: CollectedTrainingPoint): CollectedTrainedData {
                return CollectedTrainedData(
                        null,
                        false,
                        gson.toJson(collectedPoint.beaconMeasureValueList),
                        collectedPoint.time,
                        collectedPoint.point?.x?.toInt(),
                        collectedPoint.point?.y?.toInt(),
                        collectedPoint.levelNumber)
            }

            /**
             * The JSON array is parsed back into BeaconMeasureValue objects, and null coordinates
             * become the origin point 0 and 0.
             */
            fun toCollectedTrainingPoint(collectedData: CollectedTrainedData): CollectedTrainingPoint {
                return CollectedTrainingPoint(
                        gson.fromJson(collectedData.beacons_measures, Array<BeaconMeasureValue>::class.java).asList(),
                        collectedData.time,
                        SimplePoint(collectedData.point_x?.toFloat() ?: 0f, collectedData.point_y?.toFloat() ?: 0f),
                        collectedData.level_number)
            }
        }
    }

    /**
     * One row marks a point as trained on a level, stored as integer coordinates; _id stays null
     * until Cupboard inserts it.
     */
    data class TrainedPoint(
            var _id: Long? = null,
            var level_number: Int = 0,
            var point_x: Int = 0,
            var point_y: Int = 0
    )
}
