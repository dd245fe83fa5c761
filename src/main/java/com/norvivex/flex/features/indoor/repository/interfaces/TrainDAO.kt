package com.norvivex.flex.features.indoor.repository.interfaces

import com.norvivex.flex.features.indoor.common_entities.CollectedTrainingPoint
import com.norvivex.flex.features.indoor.common_entities.SimplePoint

/**
 * Интерфейс для работы с хранилищем обучающих данных
 */
interface TrainDAO {

    fun haveNewData() : Boolean
    fun haveNewDataInPoint(levelNumber: Int, point: SimplePoint) : Boolean

    fun setTrainedPoints(levelNumber: Int, trainedPoints: Collection<SimplePoint>)

    fun addTrainedPoints(levelNumber: Int, trainedPoints: Collection<SimplePoint>)

    /**
     * @param levelNumber - номер уровня
     * @return список обучающих координат, которые ещё не отправлены на сервер
     */
    fun getNotSentPoints(levelNumber: Int) : List<SimplePoint>
    fun getTrainedPoints(levelNumber: Int) : List<SimplePoint>
    fun isPointTrained(levelNumber: Int, point: SimplePoint) : Boolean

    /**
     * Add collected and measured signal for points
     */
    fun putCollectedData(collectedPoints: Collection<CollectedTrainingPoint>)

    /**
     * @param levelNumber - номер уровня (null - данные со всех уровней)
     * @return список обучающих данных, которые ещё не отправлены на сервер
     */
    fun getNotSentData(levelNumber: Int? = null) : List<CollectedTrainingPoint>
    /**
     * Without arguments, useGlobalCoordinate is false and batchSize is 500.
     */
    fun getNotSentDataForExport(useGlobalCoordinate: Boolean = false, batchSize: Int = 500) : List<String>

    /**
     * Takes the same CollectedTrainingPoint objects returned by getNotSentData.
     */
    fun setDataSent(sentPoints: Collection<CollectedTrainingPoint>)

    fun discardNotSentForPoint(levelNumber: Int, point: SimplePoint)

    fun clearSentData()
}
