/*
 * Integer result codes for tests: OK is -1 and each other code is a distinct positive value.
 */
package com.norvivex.flex.loneworker.mvp.tests.beans;

public interface ITestResultConstants {

    int OK = -1;
    int WRONG_PHONE_NUMBER = 100;
    int UNKNOWN_ERROR = 800;
    int CONTINUING = 32000;
    int CANCELED = 400;
    int TIME_EXPIRED_ERROR = 3200;
    int SENSOR_NOT_PRESENT_ERROR = 1600;
}
