package com.norvivex.flex.features.uaj

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Missed-call notifications look their journal entries up by type string: a key that differs
 * from the type string its class registers under would leave those entries without notification.
 */
class StringToUserActionTypeTest {

    @Test
    fun everyTypeStringFindsItsOwnActionType() {
        StringToUserActionType.sMap.forEach { (key, type) -> assertEquals(key, type.typeString) }
        assertEquals(
            setOf(UAIndividualCallMissed::class, UAFdxCallMissed::class, UAPtvCallMissed::class, UAVideoCallMissed::class,
                UAIndividualCallOffline::class, UAFdxCallOffline::class, UAPtvCallOffline::class),
            StringToUserActionType.sMap.values.map { it::class }.toSet()
        )
    }
}
