package com.drasanex.iot.qrscan.camera;

/**
 * How the camera's torch is driven: ON lights it when the camera opens, OFF leaves it to the
 * torch control, AUTO follows the light sensor (see CaptureHelper's tooDarkLux and brightEnoughLux).
 */
public enum FrontLightMode {
    /**
     * OFF still shows the torch control. Only AUTO hands it to the light sensor.
     */
    ON, OFF, AUTO
}
