/*
 * Receives formatted temperature and humidity text from SensorHub.
 */
package com.torvofen;

interface SensorDisplayListener {
    void showTemperature(String temp);
    void showHumidity(String hum);
}
