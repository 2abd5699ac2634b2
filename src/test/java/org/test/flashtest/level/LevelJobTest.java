package org.test.flashtest.level;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.ImageViewerApp;

/** The bubble level as the start page's tool opens it: calibrating takes the next reading as level. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class LevelJobTest {

    @Test
    public void calibrationStoresTheTiltOfTheNextReading() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        LevelActivity level = Robolectric.buildActivity(LevelActivity.class, new Intent(app, LevelActivity.class)).setup().get();

        shadowOf(level).clickMenuItem(R.id.calibrate);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // lying flat, raised 30 degrees at its top edge
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, 4.905f, 8.496f}).setTimestamp(1).build());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.bubble_calibrate_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(30f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("bubble_calibration_pitch_LANDING", 0f), 0.05f);
    }
}
