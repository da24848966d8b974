/*
 * Groups package-private system and induction readings (voltage, current, temperatures, period,
 * duty cycle, power) that are serialized with the class.
 */
package com.selvovex.legend.model;

import java.io.Serializable;

public class SystemInformation implements Serializable {

    int systemVoltage;
    int systemCurrent;
    int systemVoltageReference;
    int systemTemperature;
    int coilTemperature;
    int fetTemperature;
    int inductionPeriod;
    int inductionVoltage;
    int inductionDutyCycle;
    float inductionSRF;
    int inductionPower;

    void set(Object value) {

    }
}
