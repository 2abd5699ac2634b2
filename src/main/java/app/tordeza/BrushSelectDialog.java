/*
 * Builds and shows a tabbed picker for painting tools, where the brush, shape, custom and stamp
 * pages sit in one ViewFlipper and the displayed child index (0 to 3) becomes the first
 * LayerConfig argument. show() inflates one row per TextStyle, tags it with its toolId and sends
 * every tab-button and row click to onClick. onClick either reports a LayerConfig through the
 * ResultCallback at once or, for two tool ids, loads SVG files and opens SvgPickDialog. The dialog
 * field doubles as an open flag: dismissAndClear nulls it, and the asynchronous SVG callbacks do
 * nothing once it is null.
 */
package app.tordeza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;

import callback.PickCallback;
import callback.ResultCallback;
import org.dalvero.zipperplus.R;
import app.dialog.DialogHelper;
import app.paint2.LayerConfig;
import app.paint2.ShadowEffect;
import app.paint2.TextStyle;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.fingerpainter.dialog.SelectBrushView;
import org.test.flashtest.shortcutmake.SVGLoadTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

public class BrushSelectDialog implements View.OnClickListener {

	private Context context;

	private ViewFlipper typeFlipper;

	private ImageView brushMenu;
	private ImageView shapeMenu;
	private ImageView customMenu;
	private ImageView stampMenu;

	private LinearLayout brushContainer;
	private LinearLayout shapeContainer;
	private LinearLayout stampContainer;

	/**
	 * Built in show() from the inflated layout. The OK button reads its brush field on the custom
	 * tab, and dismissAndClear nulls it.
	 */
	private BrushSettingsPanel previewHolder;

	/**
	 * Created in code and appended as the last child of the shape page. It is read only while the
	 * shape tab (child 1) is shown.
	 */
	private CheckBox fillCheckBox;

	/**
	 * Only one load runs per dialog, because startSvgLoad stops the previous task before starting
	 * a new one.
	 */
	private SVGLoadTask svgLoadTask;
	/**
	 * Non-null from show() until dismissAndClear. The SVG callbacks test it to learn whether this
	 * dialog is still open.
	 */
	private AlertDialog dialog;
	private ResultCallback resultCallback;

	/**
	 * Static, so it survives between dialogs. It holds the third Integer sent back by
	 * SvgPickDialog, its selected grid index, and seeds the next picker; -1 means nothing is
	 * checked.
	 */
	private static int lastSelection = -1;

	/**
	 * Shared end step for every path that closes the dialog. Dismiss errors are logged rather than
	 * thrown, so the field is still nulled and the pages are still emptied.
	 */
	private void dismissAndClear()
	{
		if (dialog != null) {
			try {
				dialog.dismiss();
			}
			catch (Exception e) {
				AppLog.logThrowable(e);
			}
			dialog = null;
		}

		try {
			if (typeFlipper != null) {
				typeFlipper.removeAllViews();
			}
			previewHolder = null;
			this.brushContainer.removeAllViews();
			this.shapeContainer.removeAllViews();
			this.stampContainer.removeAllViews();
		}
		catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Stopping the earlier task keeps a slow earlier load from opening a second picker. The result
	 * arrives as a File array; a null or empty array, or a dialog already closed, shows nothing.
	 */
	private void startSvgLoad(final int toolId) {
		if (svgLoadTask != null) {
			svgLoadTask.stopTask();
		}
		svgLoadTask = new SVGLoadTask(context, new ResultCallback() {

			@Override
			public void run(Object result) {
				File[] items = (File[]) result;
				if (BrushSelectDialog.this.dialog != null && items != null && items.length > 0) {
					// The picker opens with last time's grid position checked. The Bitmap passed
					// back is not used here; only the index and the label are kept.
					SvgPickDialog dialog = new SvgPickDialog(context, items, lastSelection, new PickCallback<Bitmap, Integer[], String>() {
						@Override
						public void run(Bitmap bitmap, Integer[] colors, String svgLabel) {
							if (BrushSelectDialog.this.dialog == null) {
								return;
							}

							// colors holds foreground colour, background colour and selected
							// index, so index 2 is the grid position.
							if (colors != null && colors.length == 3) {
								lastSelection = colors[2];
							}

							// Fill is always false on this path, and the picker's file path
							// becomes the label. For example, tool 25 picked while tab 3 is shown
							// gives LayerConfig(3, 25, false, null) labelled with that path.
							LayerConfig lc = new LayerConfig(typeFlipper.getDisplayedChild(), toolId, false, null);
							lc.label = svgLabel;
							resultCallback.run(lc);
							dismissAndClear();
						}
					});
					dialog.show();
				}
			}
		});
		svgLoadTask.startTask(new Void[] { null });
	}

	@Override
	public void onClick(View v) {
		// Each tab button shows its flipper child (brush 0, shape 1, custom 2, stamp 3), gives
		// itself the darker #80000000 background and the others #20000000, and toasts the tab
		// name. Clicking the tab already shown does nothing, not even the toast.
		if (v == brushMenu) {
			if (typeFlipper.getDisplayedChild() != 0) {
				typeFlipper.setDisplayedChild(0);
				brushMenu.setBackgroundColor(Color.parseColor("#80000000"));
				shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
				customMenu.setBackgroundColor(Color.parseColor("#20000000"));
				stampMenu.setBackgroundColor(Color.parseColor("#20000000"));
				Toasts.showToastDuration(context, context.getString(R.string.brush_type_select), Toast.LENGTH_SHORT);
			}
		}
		else if (v == shapeMenu) {
			if (typeFlipper.getDisplayedChild() != 1) {
				typeFlipper.setDisplayedChild(1);
				brushMenu.setBackgroundColor(Color.parseColor("#20000000"));
				shapeMenu.setBackgroundColor(Color.parseColor("#80000000"));
				customMenu.setBackgroundColor(Color.parseColor("#20000000"));
				stampMenu.setBackgroundColor(Color.parseColor("#20000000"));
				Toasts.showToastDuration(context, context.getString(R.string.paint_select_shape), Toast.LENGTH_SHORT);
			}
		}
		else if (v == customMenu) {
			if (typeFlipper.getDisplayedChild() != 2) {
				typeFlipper.setDisplayedChild(2);
				brushMenu.setBackgroundColor(Color.parseColor("#20000000"));
				shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
				customMenu.setBackgroundColor(Color.parseColor("#80000000"));
				stampMenu.setBackgroundColor(Color.parseColor("#20000000"));
				Toasts.showToastDuration(context, context.getString(R.string.paint_custom), Toast.LENGTH_SHORT);

			}
		}

		else if (v == stampMenu) {
			if (typeFlipper.getDisplayedChild() != 3) {
				typeFlipper.setDisplayedChild(3);
				brushMenu.setBackgroundColor(Color.parseColor("#20000000"));
				shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
				customMenu.setBackgroundColor(Color.parseColor("#20000000"));
				stampMenu.setBackgroundColor(Color.parseColor("#80000000"));
				Toasts.showToastDuration(context, context.getString(R.string.paint_stamp), Toast.LENGTH_SHORT);
			}
		}
		else {
			// Item rows carry their TextStyle toolId as an Integer tag. Views without one, such as
			// the fill checkbox, fall through here.
			Object tag = v.getTag();
			if (tag != null && tag instanceof Integer) {

				int toolId = (Integer) tag;
				// These two tool ids open the SVG picker instead of reporting at once. The result is
				// reported later, from the picker's callback.
				if (toolId == 29 || toolId == 25) {
					startSvgLoad(toolId);
					return;
				}

				boolean isFilled = false;

				// The checkbox is read only on the shape page; rows on the other pages always
				// report unfilled.
				if (typeFlipper.getDisplayedChild() == 1) {
					//it is shape.
					isFilled = fillCheckBox.isChecked();
				}

				// The result is reported before dismissAndClear, which nulls previewHolder and
				// empties the pages.
				resultCallback.run(new LayerConfig(typeFlipper.getDisplayedChild(), toolId, isFilled, null));
				dismissAndClear();

			}
		}
	}

	/**
	 * Must run before any click arrives, since onClick uses the fields set here. currentTab 0 to 3
	 * picks the starting page; any other value leaves the brush page shown.
	 */
	public void show(final Context context, final ShadowEffect shadowEffect, final int currentTab
			, final ArrayList<TextStyle> brushes
			, final ArrayList<TextStyle> shapes
			, final ArrayList<TextStyle> stamps
			, boolean isFill
			, final ResultCallback resultCallback) {
		this.context = context;
		this.resultCallback = resultCallback;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog, null, false);

		brushContainer = (LinearLayout) layout.findViewById(R.id.brushContainerLayout);
		shapeContainer = (LinearLayout) layout.findViewById(R.id.shapeContainerLayout);
		stampContainer = (LinearLayout) layout.findViewById(R.id.stampContainerLayout);

		typeFlipper = (ViewFlipper) layout.findViewById(R.id.typeFlipper);
		brushMenu = (ImageView) layout.findViewById(R.id.brushMenu);
		shapeMenu = (ImageView) layout.findViewById(R.id.shapeMenu);
		customMenu = (ImageView) layout.findViewById(R.id.customMenu);
		stampMenu = (ImageView) layout.findViewById(R.id.stampMenu);

		// Starts with the brush tab highlighted, matching the flipper's first child.
		brushMenu.setBackgroundColor(Color.parseColor("#80000000"));
		shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
		customMenu.setBackgroundColor(Color.parseColor("#20000000"));
		stampMenu.setBackgroundColor(Color.parseColor("#20000000"));

		brushMenu.setOnClickListener(this);
		shapeMenu.setOnClickListener(this);
		customMenu.setOnClickListener(this);
		stampMenu.setOnClickListener(this);

		// Brush rows draw a preview of their TextStyle, while the shape and stamp rows below show
		// only the name.
		for (int i = 0; i < brushes.size(); i++) {
			TextStyle ts = brushes.get(i);
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog_item, null, false);
			TextView titleTv = (TextView) root.findViewById(R.id.paintTitle);
			SelectBrushView paintView = (SelectBrushView) root.findViewById(R.id.paintView);
			titleTv.setText(ts.name);
			paintView.setBrush(ts);
			root.setTag(ts.toolId);
			root.setOnClickListener(this);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			brushContainer.addView(root, llp);
		}

		for (int i = 0; i < shapes.size(); i++) {
			TextStyle ts = shapes.get(i);
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog_shape, null, false);
			TextView titleTv = (TextView) root.findViewById(R.id.paintTitle);
			titleTv.setText(ts.name);
			root.setTag(ts.toolId);
			root.setOnClickListener(this);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			shapeContainer.addView(root, llp);
		}

		fillCheckBox = new CheckBox(context);
		fillCheckBox.setButtonDrawable(R.drawable.paint_checkbox_selector);
		fillCheckBox.setText(this.context.getString(R.string.paint_fill));
		fillCheckBox.setTextColor(0xff000000);
		fillCheckBox.setChecked(isFill);

		// A 10 dp left margin for the checkbox, converted to pixels.
		int widthPixels = (int) DensityUtil.dpToPx(context, 10.0f);

		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mlp.setMargins(widthPixels, 0, 0, 0);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(mlp);

		// Added after the shape rows, so the checkbox sits at the end of the shape page.
		shapeContainer.addView(fillCheckBox, llp);

		for (int i = 0; i < stamps.size(); i++) {
			TextStyle ts = stamps.get(i);
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog_stamp, null, false);
			TextView titleTv = (TextView) root.findViewById(R.id.paintTitle);
			titleTv.setText(ts.name);
			root.setTag(ts.toolId);
			root.setOnClickListener(this);
			LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			stampContainer.addView(root, llp2);
		}

		// The panel gets this dialog, the whole layout and the shadow effect; the custom tab's
		// result is read back from its brush field on OK.
		previewHolder = new BrushSettingsPanel(this, layout, shadowEffect);

		// The caller's lists are emptied once their rows exist, so a caller reusing them after
		// show() finds them empty.
		brushes.clear();
		shapes.clear();
		stamps.clear();

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// OK reports only on the custom and shape tabs, with toolId -1: custom sends the
				// panel's brush, and shape sends the fill state. On the brush and stamp tabs OK
				// only closes the dialog; those tabs report when a row is clicked.
				if (typeFlipper.getDisplayedChild() == 2) {
					//custom.
					resultCallback.run(new LayerConfig(typeFlipper.getDisplayedChild(), -1, false, previewHolder.brush));
				}
				else if (typeFlipper.getDisplayedChild() == 1) {
					//fill checkbox.
					boolean isFill = fillCheckBox.isChecked();
					resultCallback.run(new LayerConfig(typeFlipper.getDisplayedChild(), -1, isFill, null));
				}
				dismissAndClear();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The Cancel button reports null to the caller, and the cancel listener below does
				// the same for a back-press.
				resultCallback.run(null);
				dismissAndClear();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				resultCallback.run(null);
				dismissAndClear();
			}
		});

		// Info icon variant 0, swapped for variant 2 under a light theme.
		int iconID = DialogHelper.getInfoIcon(0);
		boolean isLightTheme = ThemeUtils.isLightTheme(context);
		if (isLightTheme) {
			iconID = DialogHelper.getInfoIcon(2);
		}
		builder.setIcon(iconID);

		dialog = builder.show();

		// performClick runs onClick as a real tap would, so the chosen tab gets its highlight and
		// toast. For case 0 the flipper already shows child 0, so nothing changes.
		switch (currentTab) {
			case 0:
				brushMenu.performClick();
				break;
			case 1:
				shapeMenu.performClick();
				break;
			case 2:
				customMenu.performClick();
				break;
			case 3:
				stampMenu.performClick();
				break;
		}

	}
}
