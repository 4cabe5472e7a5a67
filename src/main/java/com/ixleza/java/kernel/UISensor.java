package com.ixleza.java.kernel;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the gravity sensor (or the accelerometer where there is none) while started, and gives
 * the screen direction of "up" as an angle: 0 is right, 90 down, 270 up (the device held upright).
 */
public class UISensor implements SensorEventListener {
    private final SensorManager manager;
    private boolean started;
    private float angle = 270f;
    /** Run on each reading. */
    Runnable onChange;

    public UISensor(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Does nothing on a device with neither sensor, so isStarted stays false. */
    public void start() {
        if (started || manager == null) {
            return;
        }
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensor == null) {
            sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor != null) {
            started = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (started) {
            manager.unregisterListener(this);
            started = false;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public float getGravityAngle() {
        return angle;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor's y axis points up the screen, the screen's y axis down.
        double degrees = Math.toDegrees(Math.atan2(-event.values[1], event.values[0]));
        angle = (float) ((degrees + 360.0) % 360.0);
        if (onChange != null) {
            onChange.run();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
