/*
 * Turns accelerometer and magnetometer readings into a compass heading, both magnetic and true
 * north. Between start and stop it keeps the latest reading from each sensor; once both exist,
 * every event rebuilds the rotation matrix, takes the azimuth, and corrects it by the magnetic
 * declination at the current GPS fix. Results are stored as strings, starting at "0", for the
 * getters.
 */
package com.zentetix.miacore.beacons;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zentetix.miacore.utils.LocationUtils;

public class Compass implements SensorEventListener{
    //region Properties
    private float[] gravity;
    private float[] geomagnetic;
    /**
     * Rotation and inclination matrices, reused and overwritten on each successful event.
     */
    private float R[] = new float[9];
    private float I[] = new float[9];
    private Context context;
    private SensorManager sensorManager;

    private Sensor accelerometer;
    private Sensor magnetometer;
    private float[] orientation = new float[3]; // orientation contains: azimuth, pitch and roll
    private String user_heading_magnetic;
    private String user_heading_true;
    /**
     * Index 0 and 1 are passed to GeomagneticField as latitude and longitude.
     */
    private double[] choords = new double[2];
    private GeomagneticField geomagneticField;
    private double declination,radians,magnetic_degrees,geographic_degrees;
    //endregion

    //region Constructor
    public Compass(Context context) {
        this.context = context;
        user_heading_magnetic = "0";
        user_heading_true = "0";
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
    //endregion

    //region Management
    public void start() {
        // Both sensors report to this listener; stop removes it from all sensors at once.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }
    //endregion

    //region Sensor Events
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values;
        }

        // Fetched on every event from either sensor, even before both readings exist.
        choords = LocationUtils.getGPS(this.context);

        // No heading is computed until each sensor has reported at least once.
        if (gravity != null && geomagnetic != null) {

            // When getRotationMatrix fails, for example in free fall, the headings keep their
            // previous values.
            boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);

            if (success) {
                SensorManager.getOrientation(R, orientation);
                geomagneticField = new GeomagneticField((float)choords[0],(float)choords[1],0,System.currentTimeMillis());
                declination = (double)geomagneticField.getDeclination();
                /////// Magnetic Orientation ///////
                radians = (double)orientation[0]; // orientation contains: azimuth, pitch and roll
                // Azimuth comes in radians from -π to π; for example -π/2 gives -90, which becomes
                // 270.
                magnetic_degrees = Math.toDegrees(radians);
                if (magnetic_degrees <0)
                    magnetic_degrees += 360;
                /////// Geographic Orientation ///////
                geographic_degrees = magnetic_degrees+declination;
                if (geographic_degrees < 0)
                    geographic_degrees += 360;
                if (geographic_degrees >= 360)
                    geographic_degrees -= 360;

                user_heading_magnetic = Double.toString(magnetic_degrees);
                user_heading_true = Double.toString(geographic_degrees);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    //endregion

    //region Getters
    public String getUserHeadingMagnetic(){
        return this.user_heading_magnetic;
    }
    public String getUserHeadingTrue() {
        return this.user_heading_true;
    }
    //endregion
}
