/*
 * Shows a bubble level whose sensor updates come from the shared LevelManager. On each resume the
 * activity fetches that manager and, if the device supports it, registers itself as listener;
 * onPanZoom then forwards every reading to the LevelView, and the two result callbacks turn a
 * success flag into a toast. The floating button leads into the options menu, whose calibrate item
 * opens a dialog that saves or resets calibration through the same manager. A static field exposes
 * the live activity, and through it the manager, to other code; it is set in onCreate and cleared
 * in onDestroy.
 */
package org.test.flashtest.level;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.level.view.LevelView;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;

import app.listener.LevelManager;
import app.listener.PanZoomListener;
import app.listener.SensorData;

/** Hosts the bubble level view and its calibration dialog. */
public class LevelActivity extends GalaxyMenuAppCompatActivity implements PanZoomListener, View.OnClickListener {
    private LevelView levelView;
    /**
     * Holds the most recently created activity; null before the first onCreate and after that
     * activity's onDestroy.
     */
    private static LevelActivity instance;
    private CircleButton calibrateButton;
    private LevelManager mgr;

    /**
     * Needs a live activity: with instance null this throws NullPointerException, and mgr stays
     * null until the first onResume.
     */
    public static LevelManager getLevelManager() {
        LevelActivity instance = getInstance();
        return instance.mgr;
    }

    public static LevelActivity getInstance() {
        return instance;
    }

    @Override
    public void onPanZoom(SensorData data, float dzPercent, float panV, float zoomV) {
        // Every reading goes to the view, which drops it while it has no renderer, i.e. while its
        // surface does not exist.
        levelView.updateSensorData(data, dzPercent, panV, zoomV);
    }

    @Override
    public void onLoadingChanged(boolean success) {
        // Both callbacks share the same failure message and differ only in the success text.
        if (success) {
            Toasts.showResToastDuration(this, R.string.bubble_calibrate_saved, Toast.LENGTH_LONG);
        } else {
            Toasts.showResToastDuration(this, R.string.bubble_calibrate_failed, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onPlayingChanged(boolean success) {
        if (success) {
            Toasts.showResToastDuration(this, R.string.bubble_calibrate_restored, Toast.LENGTH_LONG);
        } else {
            Toasts.showResToastDuration(this, R.string.bubble_calibrate_failed, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onClick(View v) {
        if (calibrateButton == v) {
            // The button has no calibration logic of its own; it only triggers the menu-key
            // workaround, so calibration is reached through onOptionsItemSelected.
            ViewUtil.sendMenuKeyWorkaround(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGalaxyMenu();
        setContentView(R.layout.bubble_main);
        // Keeps the display from sleeping while the level is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        instance = this;

        levelView = (LevelView) findViewById(R.id.level);
        calibrateButton = (CircleButton) findViewById(R.id.fab);
        calibrateButton.setOnClickListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Id 1 is the one passed to showDialog from the calibrate menu item; any other id yields
        // null. Positive saves, neutral resets and negative just dismisses.
        if (id == 1) {
            AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
            builder.setTitle(R.string.bubble_calibrate_title)
            .setIcon(null)
            .setCancelable(true)
            .setPositiveButton(R.string.bubble_calibrate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // mgr was assigned in onResume, so the button acts on the manager fetched at
                    // the latest resume.
                    mgr.saveCalibration();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.bubble_reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mgr.resetCalibration();
                }
            })
            .setMessage(R.string.bubble_calibrate_message);
            dialog = builder.create();
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bubble_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer activity may already have replaced instance before this one is destroyed;
        // clearing only our own reference keeps getInstance valid for the newer one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.calibrate) {
            showDialog(1);
            return true;
        } else if (id == R.id.preferences) {
            Intent i = new Intent(this, LevelPreferences.class);
            startActivity(i);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor delivery while the screen is not in front; when the device was unsupported,
        // listening never started and nothing is stopped.
        if (mgr.isListening()) {
            mgr.stopListening();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logDebug("Level", "Level resumed");
        PreferenceManager.getDefaultSharedPreferences(this);
        // Fetched again on every resume, so mgr is set before onPause and before any dialog button
        // can be pressed.
        mgr = LevelManager.getInstance();
        if (mgr.isSupported()) { // Supported
            mgr.startListening(this);
        } else {
            // Without support there is no listener, so the view keeps whatever it last drew and no
            // sensor data arrives.
            Toasts.showToastDuration(this, getText(R.string.bubble_not_supported), Toast.LENGTH_LONG);
        }
    }
}
