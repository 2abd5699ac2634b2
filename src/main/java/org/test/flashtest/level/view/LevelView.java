/*
 * Draws the level on a SurfaceView through a LevelRenderer that lives only as long as the surface:
 * it is built from preferences in surfaceCreated, resized in surfaceChanged, paused when the
 * window loses focus, and stopped and dropped in surfaceDestroyed. Sensor readings and touch-down
 * positions are passed on to it. Each entry point checks the renderer for null, so calls made
 * while no surface exists are ignored.
 */
package org.test.flashtest.level.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.test.flashtest.util.SystemUtils;

import bubble.DisplayType;
import bubble.Viscosity;

import app.listener.SensorData;
import render.LevelRenderer;

public class LevelView extends SurfaceView  implements SurfaceHolder.Callback, View.OnTouchListener {

    /**
     * Null whenever no surface exists; every use below checks this first.
     */
    private LevelRenderer renderer;

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers for surface lifecycle calls, which drive creation and teardown of the
        // renderer.
        getHolder().addCallback(this);
        setFocusable(true);
        setOnTouchListener(this);
    }

    public void updateSensorData(SensorData data, float dzPercent, float panV, float zoomV) {
        if (renderer != null) {
            renderer.updateSensorData(data, dzPercent, panV, zoomV);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first touch of a gesture is forwarded, with its position truncated to whole
        // pixels; returning true consumes the whole gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (renderer != null) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                renderer.handleTouch(x, y);
            }
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (renderer != null) {
            // Losing window focus pauses the renderer and regaining it resumes, e.g. while a
            // dialog or the menu covers the level.
            renderer.setPaused(!hasWindowFocus);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (renderer != null) {
            renderer.setSurfaceSize(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Preferences are read once per surface, so changes take effect at the next surface
        // creation. Defaults: angle shown, ANGLE display, MEDIUM viscosity, lock and economy off.
        // valueOf throws IllegalArgumentException if a stored string is not an enum constant name.
        if (renderer == null) {
            renderer = new LevelRenderer(holder, getContext(), new Handler(), getWidth(), getHeight(), p.getBoolean("preference_show_angle", true), DisplayType.valueOf(p.getString("preference_display_type", "ANGLE")), Viscosity.valueOf(p.getString("preference_viscosity", "MEDIUM")), p.getBoolean("preference_lock", false), p.getBoolean("preference_economy", false));
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderer != null) {
            // The renderer is paused, stopped and then nulled so that later readings and touches
            // are dropped and the next surfaceCreated builds a fresh one.
            renderer.setPaused(true);
            renderer.stop();
            renderer = null;
        }
        SystemUtils.requestGarbageCollection();
    }
}
