/*
 * Shows a themed, title-less dialog that lists string items as clickable rows, using either a
 * plain-selection or a radio layout. Callers configure it with the chained with* methods before
 * showing it. onCreate then reads the screen density and calls populate, which builds the views
 * from the stored fields. Each row carries its index as a tag, so a click reports that index to
 * the item listener, or dismisses the dialog when no listener is set.
 */
package org.test.flashtest.resizeimg.skin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.dalvero.zipperplus.R;

public class SkinSelectDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener
{

	private DialogInterface.OnCancelListener cancelListener;
	private android.content.DialogInterface.OnClickListener itemListener;
	private Drawable icon;
	private String title, explain;
	private String[] items;
	private boolean cancelable;
	final int modeSel = 0;
	final int modeRadio = 1;
	/**
	 * Starts as modeSel; withItems switches it to modeRadio, which picks both the dialog layout
	 * and the row layout.
	 */
	private int mode = modeSel;
	private int spare;
	private ImageView iconView;
	private TextView titleView, explainView;
	private View explainLayout;
	private Context context;
	private int checkedIndex;
	/**
	 * Set in onCreate before populate runs, because addItemView uses it to size rows.
	 */
	private float density;

	public SkinSelectDialog(Context context)
	{
		super(context, R.style.Theme_SkinAlertDialog);
		this.context = context;
		spare = 0;
	}

	private void populate()
	{
		if (mode == modeSel)
			setContentView(R.layout.skin_selectdialog_sel);
		else
			setContentView(R.layout.skin_selectdialog_radio);

		iconView = (ImageView)findViewById(R.id.popup_titleIcon);
		titleView = (TextView)findViewById(R.id.popup_title);
		explainView = (TextView)findViewById(R.id.popup_explain);
		explainLayout = (View)findViewById(R.id.popup_explainLayout);

		iconView.setImageDrawable(icon);
		titleView.setText(title);
		// The whole explanation row is hidden when the text is null or empty.
		if (!TextUtils.isEmpty(explain))
		{
			explainView.setText(explain);
			explainLayout.setVisibility(View.VISIBLE);
		}
		else
			explainLayout.setVisibility(View.GONE);

		LinearLayout contextLayout = (LinearLayout)findViewById(R.id.popup_contextLayout);
		int lastId = contextLayout.getId();
		// Requires items set through withItems; each call returns the id it gave its row, so the
		// next row continues from it.
		for (int i = 0; i < items.length; i++)
		{
			lastId = addItemView(contextLayout, lastId, items[i], i);
		}

		setCancelable(cancelable);
		if (cancelable)
			setOnCancelListener(this);
	}

	private int addItemView(LinearLayout parent, int lastId, String item, int index)
	{
		LinearLayout ll;
		if (mode == modeSel)
			ll = (LinearLayout)getLayoutInflater().inflate(R.layout.skin_selectdialog_selitem, null);
		else
			ll = (LinearLayout)getLayoutInflater().inflate(R.layout.skin_selectdialog_radioitem, null);
		// Row height is 40 scaled pixels, so density 2.0 gives 80 px.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(40 * density));
		parent.addView(ll, p);
		TextView textView = (TextView)ll.findViewById(R.id.textview);
		textView.setText(item);
		// Ids step by 10 from the parent's id, so parent id 100 gives rows 110, 120 and 130.
		lastId += 10;
		ll.setId(lastId);
		ll.setClickable(true);
		ll.setOnClickListener(this);
		ll.setTag(Integer.valueOf(index));

		if (mode == modeRadio)
		{
			// radio
			RadioButton rb = (RadioButton)ll.findViewById(R.id.radiobtn);
			// The radio button ignores touch and focus so that the whole row receives the click;
			// only the row at checkedIndex starts checked.
			rb.setClickable(false);
			rb.setFocusable(false);
			rb.setFocusableInTouchMode(false);
			rb.setSelected(false);
			if (checkedIndex == index)
				rb.setChecked(true);
		}
		return lastId;
	}

	public SkinSelectDialog withCancelable(boolean cancel)
	{
		cancelable = cancel;
		return this;
	}

	public SkinSelectDialog withItems(String[] items, int selectedIndex, android.content.DialogInterface.OnClickListener listener)
	{
		this.items = items;
		this.checkedIndex = selectedIndex;
		itemListener = listener;
		mode = modeRadio;
		return this;
	}

	public SkinSelectDialog withTitle(String title)
	{
		this.title = title;
		return this;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (cancelListener != null)
			cancelListener.onCancel(dialog);
	}

	@Override
	public void onClick(View v)
	{
		// The tag holds the index set in addItemView; the listener receives this dialog and
		// decides whether to dismiss it.
		int index = (Integer)v.getTag();
		if (itemListener != null)
		{
			itemListener.onClick(this, index);
		}
		else
			dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before populate's setContentView, since Android rejects requestFeature after
		// content is added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// get screen density
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.scaledDensity;

		populate();
	}

	@Override
	public void setCancelable(boolean cancelable)
	{
		super.setCancelable(cancelable);
	}

	@Override
	public void setTitle(int titleId)
	{
		super.setTitle(titleId);
	}
}
