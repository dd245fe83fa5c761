package com.norvivex.flex.service.connection.local;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Floor arbitration of the local group mode: the earliest request talks. */
public class PttHandlerTest {

    @Test
    public void earliestRequestHoldsTheFloorUntilReleased() {
        PttHandler floor = new PttHandler();
        assertEquals(7, floor.addRequest(7, 1000, true));
        assertEquals(7, floor.addRequest(9, 1200, true));
        // a peer whose (mapped) request was earlier wins even if it arrives later
        assertEquals(5, floor.addRequest(5, 900, true));
        assertEquals(7, floor.addRequest(5, 0, false));
        assertEquals(9, floor.addRequest(7, 0, false));
        assertEquals(-1, floor.addRequest(9, 0, false));
    }
}
