/*
 * Single-method contract for sending an emergency, with no arguments and no result.
 */
package com.norvivex.flex.service.interfaces;

public interface IEmergency {
    void sendEmergency();
}
