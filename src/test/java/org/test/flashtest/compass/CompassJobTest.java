package org.test.flashtest.compass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.test.flashtest.ImageViewerApp;

/** The compass as the start page's tool opens it: lying flat and facing east it shows E and 90°. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class CompassJobTest {

    private static int drawableOf(LinearLayout layout, int i) {
        return shadowOf(((ImageView) layout.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void facingEastShowsEastAndNinetyDegrees() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class, new Intent(app, CompassActivity.class)).setup().get();

        // flat on its back; the field points north and down, north along the device's -x (top edge east)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, 0f, 9.81f}).setTimestamp(1).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
                .setValues(new float[]{-40f, 0f, -30f}).setTimestamp(2).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("50 μT  \uD83D\uDE0A", ((TextView) compass.findViewById(R.id.textview_magnetic_value)).getText().toString());
        LinearLayout direction = compass.findViewById(R.id.layout_direction);
        assertEquals(1, direction.getChildCount());
        assertEquals(R.drawable.compass_e, drawableOf(direction, 0));
        LinearLayout angle = compass.findViewById(R.id.layout_angle);
        assertEquals(3, angle.getChildCount());
        assertEquals(R.drawable.compass_number_9, drawableOf(angle, 0));
        assertEquals(R.drawable.compass_number_0, drawableOf(angle, 1));
        assertEquals(R.drawable.compass_degree, drawableOf(angle, 2));
    }

    /** With a location provider on, the last known fix is shown under the dial. */
    @Test
    public void lastKnownLocationIsShown() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.25);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class, new Intent(app, CompassActivity.class)).setup().get();

        TextView location = compass.findViewById(R.id.textview_location);
        assertEquals(View.VISIBLE, location.getVisibility());
        assertEquals("N 37\u00B030'0\"    E 127\u00B015'0\"", location.getText().toString());
    }
}
