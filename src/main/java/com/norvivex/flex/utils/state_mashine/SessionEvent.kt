/*
 * Marker for events; states route each one by its concrete class.
 */
package com.norvivex.flex.utils.state_mashine

interface SessionEvent
