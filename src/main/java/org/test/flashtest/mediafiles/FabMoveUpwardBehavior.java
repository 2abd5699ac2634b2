/*
 * Keeps a view, such as a floating button, clear of a Snackbar inside a CoordinatorLayout: it
 * depends on any SnackbarLayout, moves the child up by the part of the snackbar that is on screen,
 * and animates it back to zero once the snackbar is removed.
 */
package org.test.flashtest.mediafiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

public class FabMoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {

	public FabMoveUpwardBehavior() {
		super();
	}

	/**
	 * This constructor is the one used when the behavior is named in a layout attribute.
	 */
	public FabMoveUpwardBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		return dependency instanceof Snackbar.SnackbarLayout;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		// Example: snackbar height 120 fully shown (translation 0) gives -120, lifting the child
		// 120 pixels; halfway in (translation 60) gives -60; min caps at 0 so the child is never
		// pushed down. Returning true reports the child moved.
		float translationY = Math.min(0, ViewCompat.getTranslationY(dependency) - dependency.getHeight());
		ViewCompat.setTranslationY(child, translationY);
		return true;
	}

	@Override
	public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
		ViewCompat.animate(child).translationY(0).start();
	}
}
