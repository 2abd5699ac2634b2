/*
 * Tells its listener whether a selection came from the user: any touch sets userTouched, which is
 * passed as isUserInvoked on the next onItemSelected and then cleared. Every constructor registers
 * the spinner itself as the platform listener. The overload taking OnUserItemSelectedListener
 * stores the client listener without replacing that registration.
 */
package org.lordevia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * User interact Spinner
 * Tells the listener whether the user touched the spinner before an item was selected
 */

public class UserInteractSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener
{

	public UserInteractSpinner(Context context) {
		super(context);
		super.setOnItemSelectedListener(this);
	}

	public UserInteractSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnItemSelectedListener(this);
	}

	public UserInteractSpinner(Context context, AttributeSet attrs, int mode)
	{
		super(context, attrs, mode);
		super.setOnItemSelectedListener(this);
	}

	public void selectItem(int index, boolean animate)
	{
		// Cleared first so a touch recorded earlier is not credited to this code-driven selection.
		userTouched = false;
		this.setSelection(index, animate);
	}

	OnUserItemSelectedListener listener;

	public void setOnItemSelectedListener(OnUserItemSelectedListener listener)
	{
		this.listener = listener;
	}

	private boolean userTouched;

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id)
	{
		if (listener != null)
		{
			listener.onItemSelected2(parent, view, position, id, userTouched);
		}
		userTouched = false;
	}

	@Override
	public void onNothingSelected(AdapterView parent)
	{
		if (listener != null)
		{
			listener.onNothingSelected(parent);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch event, even one that does not change the selection, marks the next selection
		// as user-invoked.
		userTouched = true;
		return super.onTouchEvent(event);
	}

	public interface OnUserItemSelectedListener
	{
		void onItemSelected2(AdapterView parent, View view, int position, long id, boolean isUserInvoked);

		void onNothingSelected(AdapterView parent);
	}

}
