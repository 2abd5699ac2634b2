/*
 * Shows a compass dial, heading letters and digits, a level bubble, the device's coordinates and
 * the local magnetic field strength. Accelerometer and magnetometer events are low-pass filtered
 * in sensorListener, which turns them into a target dial angle plus pitch and roll. A Handler loop
 * started in onResume eases currentAzimuth toward that target every 20 ms and redraws the heading
 * views. onPause stops the loop through the paused flag and unregisters the sensor and location
 * listeners, and onResume registers them again. The location line uses the provider chosen once in
 * initSensors, and a dialog about magnetic interference appears on create unless it was earlier
 * dismissed with its checkbox ticked.
 */
package org.test.flashtest.compass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.Toasts;

public class CompassActivity extends MyAppCompatActivity {

    private View compassContainer;
    private CompassView compassPointer;
    private LevelIndicatorView levelIndicator;
    private TextView locationText;
    private LinearLayout directionLayout;
    private LinearLayout angleLayout;
    private TextView magneticText;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magneticSensor;
    private LocationManager locationManager;
    private String bestProvider;

    /**
     * Angle the dial is drawn at now and the angle it is easing toward, in degrees; targetAzimuth
     * is written by sensorListener and read by rotationUpdater and updateDirectionViews.
     */
    private float currentAzimuth;
    private float targetAzimuth;
    private AccelerateInterpolator interpolator;
    /**
     * While true, rotationUpdater stops reposting itself.
     */
    private boolean paused;
    private final String interferenceInfoKey = "compass_interference_info";

    /**
     * Smoothed sensor readings; each stays null until the first event of its type, and orientation
     * is computed only once both exist.
     */
    private float[] accelerometerValues;
    private float[] magneticValues;

    /**
     * Cap in degrees on actualRotation in rotationUpdater; the clamped value only selects the
     * interpolator input, while the step itself is taken from the full remaining gap.
     */
    private final float maxStep = 1.0f;
    //低通滤波系数（值越小越平稳，但延迟稍大）
    private final float smoothingFactor = 0.15f;

    /**
     * Scratch buffers reused by every sensor event: the 3x3 rotation and inclination matrices from
     * getRotationMatrix, and azimuth, pitch and roll in radians from getOrientation.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] inclinationMatrix = new float[9];
    private final float[] orientation = new float[3];

    /**
     * 格式化经纬度显示
     */
    private String formatCoordinate(double coord) {
        // Truncates toward zero, so callers pass a non-negative value; the fraction becomes whole
        // seconds before splitting, e.g. 37.2583 gives 929 seconds, hence 15 minutes and 29
        // seconds, shown as 37°15'29".
        int degrees = (int) coord;
        int minutes = (int) ((coord - degrees) * 3600) / 60;
        int seconds = (int) ((coord - degrees) * 3600) % 60;
        return degrees + "°" + minutes + "'" + seconds + "\"";
    }

    /**
     * 创建角度数字图片
     */
    private ImageView createDigitImage(int digit) {
        ImageView imageView = new ImageView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Maps 0 to 9 onto its digit drawable; any other value leaves the ImageView without an
        // image.
        switch (digit) {
            case 0:
                imageView.setImageResource(R.drawable.compass_number_0);
                break;
            case 1:
                imageView.setImageResource(R.drawable.compass_number_1);
                break;
            case 2:
                imageView.setImageResource(R.drawable.compass_number_2);
                break;
            case 3:
                imageView.setImageResource(R.drawable.compass_number_3);
                break;
            case 4:
                imageView.setImageResource(R.drawable.compass_number_4);
                break;
            case 5:
                imageView.setImageResource(R.drawable.compass_number_5);
                break;
            case 6:
                imageView.setImageResource(R.drawable.compass_number_6);
                break;
            case 7:
                imageView.setImageResource(R.drawable.compass_number_7);
                break;
            case 8:
                imageView.setImageResource(R.drawable.compass_number_8);
                break;
            case 9:
                imageView.setImageResource(R.drawable.compass_number_9);
                break;
            default:
                break;
        }
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        currentAzimuth = 0f;
        targetAzimuth = 0f;
        interpolator = new AccelerateInterpolator();
        // Both angles start at 0 and paused stays true until onResume, so the rotation loop cannot
        // run before the sensors are registered.
        paused = true;

        compassContainer = findViewById(R.id.view_compass);
        compassPointer = (CompassView) findViewById(R.id.compass_pointer);
        levelIndicator = (LevelIndicatorView) findViewById(R.id.level_indicator);
        locationText = (TextView) findViewById(R.id.textview_location);
        directionLayout = (LinearLayout) findViewById(R.id.layout_direction);
        angleLayout = (LinearLayout) findViewById(R.id.layout_angle);
        magneticText = (TextView) findViewById(R.id.textview_magnetic_value);

        // The image must be set before the first draw, because CompassView captures its drawable
        // on the first draw that has one.
        compassPointer.setImageResource(R.drawable.compass);
    }


    /**
     * 初始化传感器
     */
    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without that sensor; onResume and onPause check
        // these before registering or unregistering.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        try {
            // The location line stays hidden unless a provider is found; any failure here is
            // logged and leaves bestProvider null, which onResume treats as no location.
            locationText.setVisibility(View.GONE);
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // With enabledOnly true, only providers that are currently enabled qualify; the result
            // is null when none matches, e.g. with location turned off.
            bestProvider = locationManager.getBestProvider(criteria, true);
            if (bestProvider != null) {
                locationText.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
        }
    }

    /**
     * 获取归一化后的角度
     */
    private float normalizeAngle(float angle) {
        // Adding 720 keeps the dividend positive for inputs down to -720, since Java's % keeps the
        // sign of its left operand; e.g. -90 gives 630 % 360 = 270.
        return (angle + 720) % 360;
    }

    private void updateDirectionViews() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // The heading views are rebuilt on every 20 ms tick, so the previous images are removed
        // first.
        directionLayout.removeAllViews();
        angleLayout.removeAllViews();

        // targetAzimuth holds the negated heading, so negating it again recovers the device
        // heading in degrees clockwise from north.
        float measuredAzimuth = normalizeAngle(targetAzimuth * -1);
        ImageView directionEast = null;
        ImageView directionWest = null;
        ImageView directionSouth = null;
        ImageView directionNorth = null;

        // Two overlapping bands pick the letters, first east or west and then south or north,
        // giving eight 45° sectors; e.g. 45 passes the east and north tests, 135 the south and
        // east tests, and exactly 90 only the east test.
        if (measuredAzimuth > 22.5f && measuredAzimuth < 157.5f) {
            directionEast = new ImageView(this);
            directionEast.setImageResource(R.drawable.compass_e);
            directionEast.setLayoutParams(layoutParams);
        } else if (measuredAzimuth > 202.5f && measuredAzimuth < 337.5f) {
            directionWest = new ImageView(this);
            directionWest.setImageResource(R.drawable.compass_w);
            directionWest.setLayoutParams(layoutParams);
        }

        if (measuredAzimuth > 112.5f && measuredAzimuth < 247.5f) {
            directionSouth = new ImageView(this);
            directionSouth.setImageResource(R.drawable.compass_s);
            directionSouth.setLayoutParams(layoutParams);
        } else if (measuredAzimuth < 67.5 || measuredAzimuth > 292.5f) {
            directionNorth = new ImageView(this);
            directionNorth.setImageResource(R.drawable.compass_n);
            directionNorth.setLayoutParams(layoutParams);
        }

        // Adding south and north before east and west spells combined headings as NE, SE, SW or
        // NW.
        if (directionSouth != null) {
            directionLayout.addView(directionSouth);
        }
        if (directionNorth != null) {
            directionLayout.addView(directionNorth);
        }
        if (directionEast != null) {
            directionLayout.addView(directionEast);
        }
        if (directionWest != null) {
            directionLayout.addView(directionWest);
        }

        // Truncates to whole degrees and draws no leading zeros but keeps an inner zero, e.g. 205
        // gives 2, then 0 because shouldDraw is set, then 5, while 7 gives just 7.
        int angleInt = (int) measuredAzimuth;
        boolean shouldDraw = false;

        if (angleInt >= 100) {
            int hundreds = angleInt / 100;
            angleLayout.addView(createDigitImage(hundreds));
            angleInt = angleInt % 100;
            shouldDraw = true;
        }

        if (angleInt >= 10 || shouldDraw) {
            int tens = angleInt / 10;
            angleLayout.addView(createDigitImage(tens));
            angleInt = angleInt % 10;
        }

        // The units digit is always drawn, so a heading of 0 shows 0°.
        angleLayout.addView(createDigitImage(angleInt));

        ImageView degreeSymbol = new ImageView(this);
        degreeSymbol.setImageResource(R.drawable.compass_degree);
        degreeSymbol.setLayoutParams(layoutParams);
        angleLayout.addView(degreeSymbol);
    }

    private void updateLocationText(Location location) {
        // A null location, e.g. no last known fix yet, blanks the text.
        if (location == null) {
            locationText.setText("");
        } else {
            StringBuilder sb = new StringBuilder();
            double lat = location.getLatitude();
            double lng = location.getLongitude();

            // The sign selects the hemisphere string and only the magnitude is formatted; e.g.
            // latitude -33.5 becomes the south string with 33°30'0".
            if (lat >= 0.0) {
                sb.append(getString(R.string.location_north, formatCoordinate(lat)));
            } else {
                sb.append(getString(R.string.location_south, formatCoordinate(lat * -1)));
            }

            sb.append("    ");

            if (lng >= 0.0) {
                sb.append(getString(R.string.location_east, formatCoordinate(lng)));
            } else {
                sb.append(getString(R.string.location_west, formatCoordinate(lng * -1)));
            }

            locationText.setText(sb.toString());
        }
    }

    private void updateMagneticField() {
        if (magneticValues == null) return;

        float x = magneticValues[0];
        float y = magneticValues[1];
        float z = magneticValues[2];
        // Field strength is the length of the smoothed x, y, z vector in microtesla, e.g. 30, 40
        // and 0 give 50.
        float total = (float) Math.sqrt(x * x + y * y + z * z);

        String display;

        int color;

        // 30 to 60 inclusive shows green, 75 or more red, and everything else, below 30 or between
        // 60 and 75, yellow, each with its own trailing symbol.
        if (total >= 30 && total <= 60) {
            color = Color.GREEN;
            display = String.format("%.0f μT  \uD83D\uDE0A", total);
        } else if (total >= 75) {
            color = Color.RED;
            display = String.format("%.0f μT  \uD83D\uDE22", total);
        } else {
            color = Color.YELLOW;
            display = String.format("%.0f μT  \uD83D\uDE10", total);
        }

        magneticText.setText(display);
        magneticText.setTextColor(color);
    }

    private void showInterferenceDialog() {
        // The preference is stored only when OK is pressed with the checkbox ticked, so closing
        // the dialog any other way shows it again next time.
        boolean interferenceInfo = AppPrefs.getBooleanPrefOr(this, interferenceInfoKey, false);
        if (interferenceInfo)
            return;
        ViewGroup dialogLayout = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.compass_interference_exp_dialog, null, false);
        final CheckBox noMoreCheckBox = (CheckBox) dialogLayout.findViewById(R.id.noMoreSeeChk);

        AlertDialog.Builder sDialogBuilder = new AlertDialog.Builder(this);
        sDialogBuilder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Returns without dismissing or saving when the activity is already finishing.
                    if (isFinishing()) {
                        return;
                    }
                    dialog.dismiss();
                    if (noMoreCheckBox.isChecked()) {
                        AppPrefs.putBooleanPref(CompassActivity.this, interferenceInfoKey, true);
                    }
                }
            }
        });
        sDialogBuilder.setView(dialogLayout);
        sDialogBuilder.show();
    }

    /**
     * 当 Activity 创建时，加载界面布局并初始化视图、传感器。
     * @param savedInstanceState 保存的状态信息
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, so it runs before anything
        // inflates the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.compass_main);
        } catch (Exception ex) {
            // When the layout cannot be inflated, the exception message, if any, is shown and the
            // activity finishes before any views or sensors are set up.
            AppLog.logThrowable(ex);
            String msg = ex.getMessage();
            if (!TextUtils.isEmpty(msg)) {
                Toasts.showToastDuration(this, msg, Toast.LENGTH_SHORT);
            }
            finish();
            return;
        }
        // initSensors hides or shows locationText, so the views must exist first.
        initViews();
        initSensors();
        showInterferenceDialog();
    }

    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     */
    protected final Handler handler = new Handler();

    /**
     * 方向更新器 - 平滑插值动画
     */
    protected Runnable rotationUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reposts itself after 20 ms until paused is set; onDestroy also removes any
            // post still pending.
            if (compassPointer != null && !paused) {
                if (currentAzimuth != targetAzimuth) {
                    // 取最短旋转方向
                    float adjustedTarget = targetAzimuth;
                    // Picks the shorter way round: e.g. current 350 and target 10 differ by -340,
                    // so the target becomes 370 and the dial turns forward 20°.
                    if (adjustedTarget - currentAzimuth > 180) {
                        adjustedTarget -= 360;
                    } else if (adjustedTarget - currentAzimuth < -180) {
                        adjustedTarget += 360;
                    }

                    float actualRotation = adjustedTarget - currentAzimuth;
                    // For the 20° example, actualRotation is clamped to 1, so the 0.3 input is
                    // used below.
                    if (Math.abs(actualRotation) > maxStep) {
                        if (actualRotation > 0.0f) {
                            actualRotation = maxStep;
                        } else {
                            actualRotation = -maxStep;
                        }
                    }
                    // Moves by a fraction of the remaining gap: AccelerateInterpolator's default
                    // curve squares its input, so 0.3 gives 0.09 and a 20° gap a 1.8° step, 350 to
                    // 351.8; renormalizing is needed because adjustedTarget can lie outside 0 to
                    // 360.
                    currentAzimuth = normalizeAngle(currentAzimuth
                            + (adjustedTarget - currentAzimuth)
                            * interpolator.getInterpolation(Math.abs(actualRotation) > 1.0f ? 0.4f : 0.3f));
                    compassPointer.setAngle(currentAzimuth);
                }
                // The heading letters and digits follow targetAzimuth, not the eased angle, and
                // are rebuilt even while the dial is still.
                updateDirectionViews();
                handler.postDelayed(rotationUpdater, 20);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending tick so the loop cannot run after the activity is destroyed.
        handler.removeCallbacks(rotationUpdater);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tick that is already posted sees this flag and ends without reposting.
        paused = true;
        if (accelerometer != null || magneticSensor != null) {
            // unregisterListener given only the listener removes it from every sensor it was
            // registered for, covering both sensors.
            sensorManager.unregisterListener(sensorListener);
        }
        if (bestProvider != null) {
            try {
                // Exceptions from the location service are logged so the rest of onPause still
                // runs.
                locationManager.removeUpdates(locationListener);
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bestProvider != null) {
            try {
                // Shows the last known fix at once, which may be null, before fresh updates
                // arrive.
                Location location = locationManager.getLastKnownLocation(bestProvider);

                updateLocationText(location);
                /*
                 * 用最小时间2000毫秒或最小距离10米，监听地理位置信息变化
                 */
                locationManager.requestLocationUpdates(bestProvider, 2000, 10, locationListener);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        } else {
            // No provider was found in initSensors, so the location line is blanked.
            locationText.setText("");
        }
        // Both sensors share one listener at game rate; a missing sensor leaves its readings null,
        // so no orientation is ever computed.
        if (accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        if (magneticSensor != null) {
            sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        // paused is cleared before the first post so the loop's first run goes ahead.
        paused = false;
        // 开始方向更新循环
        handler.postDelayed(rotationUpdater, 20);
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The first sample is copied into an array owned here, since the filter then
                // updates it in place; later samples blend 85% old with 15% new, e.g. old 10 and
                // new 20 give 11.5.
                if (accelerometerValues == null) {
                    accelerometerValues = event.values.clone();
                } else {
                    accelerometerValues[0] = accelerometerValues[0] * (1 - smoothingFactor) + event.values[0] * smoothingFactor;
                    accelerometerValues[1] = accelerometerValues[1] * (1 - smoothingFactor) + event.values[1] * smoothingFactor;
                    accelerometerValues[2] = accelerometerValues[2] * (1 - smoothingFactor) + event.values[2] * smoothingFactor;
                }
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                if (magneticValues == null) {
                    magneticValues = event.values.clone();
                } else {
                    magneticValues[0] = magneticValues[0] * (1 - smoothingFactor) + event.values[0] * smoothingFactor;
                    magneticValues[1] = magneticValues[1] * (1 - smoothingFactor) + event.values[1] * smoothingFactor;
                    magneticValues[2] = magneticValues[2] * (1 - smoothingFactor) + event.values[2] * smoothingFactor;
                }
                // The field readout is refreshed only on magnetometer events.
                updateMagneticField();
            }

            if (accelerometerValues != null && magneticValues != null) {
                // getRotationMatrix returns false when the gravity reading is unusable, e.g. in
                // free fall; then the previous target and level are kept.
                boolean success = SensorManager.getRotationMatrix(
                        rotationMatrix,
                        inclinationMatrix,
                        accelerometerValues,
                        magneticValues
                );
                if (success) {
                    SensorManager.getOrientation(rotationMatrix, orientation);
                    // Negating the heading turns the dial against the device so its north mark
                    // keeps pointing north; e.g. facing east gives azimuth 90, target 270, and
                    // updateDirectionViews then shows E and 90°.
                    float azimuth = (float) Math.toDegrees(orientation[0]) * -1.0f;
                    targetAzimuth = normalizeAngle(azimuth);

                    if (levelIndicator != null) {
                        // Pitch and roll are converted from radians so the level view can clamp
                        // them in degrees.
                        float pitch = (float) Math.toDegrees(orientation[1]);
                        float roll = (float) Math.toDegrees(orientation[2]);
                        levelIndicator.setLevel(pitch, roll);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 位置监听器，位置或状态变化时更新位置文本。
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocationText(location);
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Any status other than out of service refreshes the line from the provider's last
            // known fix; out of service blanks it.
            if (status != LocationProvider.OUT_OF_SERVICE) {
                updateLocationText(locationManager.getLastKnownLocation(bestProvider));
            } else {
                locationText.setText("");
            }
        }
    };
}
