package app.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import java.util.List;

import org.test.flashtest.level.LevelActivity;

/**
 * Reads gravity from the accelerometer, turns it into the device orientation (SensorData) and its
 * pitch, roll and balance in degrees, less the calibration stored for that orientation, and hands
 * them to the listening PanZoomListener. Calibration results go to onLoadingChanged (saved) and
 * onPlayingChanged (reset).
 */
public class LevelManager implements SensorEventListener {

    private static final String PREF_PITCH = "bubble_calibration_pitch_";
    private static final String PREF_ROLL = "bubble_calibration_roll_";
    private static final String PREF_BALANCE = "bubble_calibration_balance_";

    private static LevelManager instance;

    private SensorManager sensorManager;
    private PanZoomListener listener;
    private boolean listening;

    private SensorData orientation = SensorData.LANDING;
    private float pitch;
    private float roll;
    private float balance;
    private boolean calibrating;

    public static LevelManager getInstance() {
        if (instance == null) {
            instance = new LevelManager();
        }
        return instance;
    }

    private Context getContext() {
        return LevelActivity.getInstance();
    }

    public boolean isListening() {
        return listening;
    }

    /** True when the device has an accelerometer. */
    public boolean isSupported() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        return sensors != null && !sensors.isEmpty();
    }

    public void startListening(PanZoomListener listener) {
        Context context = getContext();
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (!sensors.isEmpty()) {
            listening = sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopListening() {
        listening = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /** Takes the next reading as level for its orientation. */
    public void saveCalibration() {
        calibrating = true;
    }

    /** Drops the calibration of every orientation. */
    public void resetCalibration() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        for (SensorData o : SensorData.values()) {
            editor.remove(PREF_PITCH + o.name()).remove(PREF_ROLL + o.name()).remove(PREF_BALANCE + o.name());
        }
        boolean success = editor.commit();
        if (listener != null) {
            listener.onPlayingChanged(success);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        measure(x, y, z);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (calibrating) {
            calibrating = false;
            boolean success = prefs.edit()
                    .putFloat(PREF_PITCH + orientation.name(), pitch)
                    .putFloat(PREF_ROLL + orientation.name(), roll)
                    .putFloat(PREF_BALANCE + orientation.name(), balance)
                    .commit();
            if (listener != null) {
                listener.onLoadingChanged(success);
            }
        }
        if (listener != null) {
            listener.onPanZoom(orientation,
                    pitch - prefs.getFloat(PREF_PITCH + orientation.name(), 0f),
                    roll - prefs.getFloat(PREF_ROLL + orientation.name(), 0f),
                    balance - prefs.getFloat(PREF_BALANCE + orientation.name(), 0f));
        }
    }

    /**
     * Pitch turns about the device's x axis (0 flat, 90 standing on its bottom edge), roll about
     * its y axis (0 flat, 90 lying on its left edge); balance is the turn within the upright plane.
     */
    void measure(float x, float y, float z) {
        pitch = (float) Math.toDegrees(Math.atan2(y, z));
        double g = Math.sqrt(x * x + y * y + z * z);
        roll = g == 0 ? 0f : (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, x / g))));

        if (pitch > 45 && pitch < 135 && Math.abs(roll) <= 45) {
            orientation = SensorData.TOP;
            balance = (float) Math.toDegrees(Math.atan2(-x, y));
        } else if (pitch < -45 && pitch > -135 && Math.abs(roll) <= 45) {
            orientation = SensorData.BOTTOM;
            balance = (float) Math.toDegrees(Math.atan2(x, -y));
        } else if (roll > 45) {
            orientation = SensorData.LEFT;
            balance = (float) Math.toDegrees(Math.atan2(y, x));
        } else if (roll < -45) {
            orientation = SensorData.RIGHT;
            balance = (float) Math.toDegrees(Math.atan2(-y, -x));
        } else {
            orientation = SensorData.LANDING;
            balance = 0f;
            if (pitch > 90) {
                pitch -= 180;
            } else if (pitch < -90) {
                pitch += 180;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
