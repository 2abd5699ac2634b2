/*
 * Shows a grid of SVG files for the user to pick one, with optional foreground and background
 * colour swatches. It reports the pick through a PickCallback as the cell's bitmap, an Integer
 * array of foreground colour, background colour and selected index, and the file path. Cells are
 * drawn by the inner SvgGridAdapter through the shared ImageLoader, and the grid's single checked
 * position marks the pick. The bitmap is held only by a WeakReference, refreshed on tap and
 * whenever the checked cell finishes loading, and OK reports nothing if no cell is checked or the
 * bitmap is gone.
 */
package app.tordeza;

import android.net.Uri;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import callback.PickCallback;
import org.dalvero.zipperplus.R;
import yuku.ambilwarna.AmbilWarnaDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ViewUtil;

public class SvgPickDialog  {

	/**
	 * Raw PickCallback; OK passes it a Bitmap, an Integer array and a String path.
	 */
	final PickCallback callback;

	/**
	 * Process-wide singleton, which cleanup stops.
	 */
	final ImageLoader imageLoader = ImageLoader.getInstance();

	final GridView gridView;

	final ViewGroup backColorLayout, foreColorLayout;

	final ImageView backColorIv, foreColorIv;

	final TextView foreColorOffTv, backColorOffTv;

	final Button licenseBtn;

	final SvgGridAdapter adapter;

	final DisplayImageOptions displayOptions;

	/**
	 * 0 means no colour: the setters then show the off label instead of tinting the swatch.
	 */
	int foreColor = 0, backColor = 0;
	/**
	 * Grid position of the current pick. It is updated on tap, read by the delayed scroll, and
	 * sent as the third Integer on OK.
	 */
	int selectedIndex;

	/**
	 * Weak, so the bitmap itself is not kept alive by this dialog; OK checks get() before
	 * reporting.
	 */
	WeakReference<Bitmap> cachedBitmap = null;

	final AlertDialog dialog;

    /**
     * The default colours go through the setters, so the swatches and off labels match them from
     * the start.
     */
    public SvgPickDialog(Context context, File[] svgFiles, int defaultForeColor, int defaultBackColor, int selectedIndex, PickCallback callback) {
        this.selectedIndex = selectedIndex;
        this.callback = callback;

        // Cells load through both memory and disk caches, so redrawn cells and later pickers can
        // reuse decoded images.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.svg_dialog, null);

        gridView = dialogView.findViewById(R.id.svgGridView);

        backColorLayout = dialogView.findViewById(R.id.backColorPickLayout);
	    foreColorLayout = dialogView.findViewById(R.id.foreColorPickLayout);

	    backColorIv = dialogView.findViewById(R.id.backColorPickIv);
	    foreColorIv = dialogView.findViewById(R.id.foreColorPickIv);

	    foreColorOffTv = dialogView.findViewById(R.id.foreColorOffTv);
	    backColorOffTv = dialogView.findViewById(R.id.backColorOffTv);

        licenseBtn = dialogView.findViewById(R.id.licenseBtn);

        setForeColor(defaultForeColor);
        setBackColor(defaultBackColor);

        gridView.setDrawSelectorOnTop(true);

        ViewUtil.setListSelector(gridView, context);

	    // Single choice lets getCheckedItemPosition drive both the cell highlight and the OK
	    // result.
	    gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

	    adapter = new SvgGridAdapter(context, svgFiles);

	    gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns null outside the list, and the guard below rejects that.
				SvgItem ii = (SvgItem) parent.getAdapter().getItem(position);

				if (ii != null && callback != null && view != null && view.getTag() != null && view.getTag() instanceof GridCellHolder) {

					// Checking the item and notifying the adapter redraws the cells, so the
					// highlight moves to this one.
					gridView.setItemChecked(position, true);
					adapter.notifyDataSetChanged();

					GridCellHolder vh = (GridCellHolder) view.getTag();

					SvgPickDialog.this.selectedIndex = position;

					// The old reference is cleared first. If the cell's drawable is not a
					// BitmapDrawable the cast throws and is logged, and OK then finds no bitmap
					// until getView's load listener for the checked cell sets one.
					if(cachedBitmap != null){
						cachedBitmap.clear();
					}
					try {
						Bitmap bitmap = ((BitmapDrawable) vh.cellImage.getDrawable()).getBitmap();
						if (bitmap != null) {
							cachedBitmap = new WeakReference<Bitmap>(bitmap);
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			}
		});

	    // Restores a previous pick; a negative index leaves nothing checked. The scroll waits
	    // 500 ms and reads the field, so a tap made in the meantime wins.
	    if (selectedIndex >= 0) {
		    gridView.setItemChecked(selectedIndex, true);

		    gridView.postDelayed(new Runnable() {
			    @Override
			    public void run() {
				    try {
					    gridView.setSelection(SvgPickDialog.this.selectedIndex);
				    }
				    catch (Exception e) {
					    AppLog.logThrowable(e);
				    }
			    }
		    }, 500);
	    }

        // Each swatch opens a picker seeded with its current colour; OK in that picker goes
        // through the matching setter.
        foreColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(context, true, SvgPickDialog.this.foreColor);//foreColor
            }
        });

        backColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(context, false, SvgPickDialog.this.backColor);//backColor
            }
        });

        licenseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpannableString spannableString = new SpannableString(context.getString(R.string.cc_license_message));
                Linkify.addLinks(spannableString, Linkify.ALL);

                Dialog alertDialog = new RoundCornerAlertDialogBuilder(context)
                        .setTitle(R.string.cc_license)
                        .setMessage(spannableString)
                        .create();
                alertDialog.show();

                // Make the textview clickable. Must be called after show()
                TextView ltv = alertDialog.findViewById(android.R.id.message);
                ltv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        // OK reports only when a cell is checked and its bitmap is still reachable, then always
        // dismisses and cleans up. The path is empty if the position maps to no item.
        dialog = new RoundCornerAlertDialogBuilder(context).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	    {
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
			    int position = gridView.getCheckedItemPosition();
			    if (position != AdapterView.INVALID_POSITION) {
				    if (cachedBitmap != null && cachedBitmap.get() != null) {

					    SvgItem item = (SvgItem) adapter.getItem(position);
					    String ss = "";
					    if (item != null) {
						    ss = item.file.getPath();
					    }
					    // For example, a pick at position 4 with no colours chosen sends {0, 0, 4}
					    // and that file's path.
					    callback.run(cachedBitmap.get(), new Integer[] { foreColor, backColor, selectedIndex }, ss);
				    }
			    }

			    dialog.dismiss();

			    cleanup();
		    }
	    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	    {
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
			    dialog.dismiss();

			    cleanup();
		    }
	    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SvgPickDialog.this.dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cleanup();
            }
        }).create();

        // The view is set on the built dialog before show() displays it.
        dialog.setView(dialogView);
    }

    /**
     * The weights 77, 150 and 29 sum to 256, so the shift divides by it. White gives 255, yellow
     * 0xffffff00 gives (255*77 + 255*150) >> 8 = 226, and red 0xffff0000 gives 76.
     */
    private static int brightness(int color) {
        // weighted luma of the RGB channels, 0..255
        return (color >> 16 & 0xff) * 77 + (color >> 8 & 0xff) * 150 + (color & 0xff) * 29 >> 8;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Both colours start at 0 and their pickers cannot be opened, so OK reports 0 for each.
     */
    public SvgPickDialog(Context context, File[] svgFiles, int selectedIndex, PickCallback callback) {
        this(context, svgFiles, 0, 0, selectedIndex, callback);
        // colour pickers are hidden in this mode
        foreColorLayout.setVisibility(View.GONE);
        backColorLayout.setVisibility(View.GONE);
    }

	    // release the loader, the grid adapter and its items
	    private void cleanup()
	    {
		try {
			imageLoader.stop();
		}
		catch (Exception e) {
			AppLog.logThrowable(e);
		}
		gridView.setAdapter(null);
		if (adapter != null)
		{
			adapter.clear();
		}
	}

	    /**
	     * foreground chooses which setter gets the result; cancelling the picker keeps the old
	     * colour.
	     */
	    private void showColorPicker(Context context, final boolean foreground, int currentColor)
	    {
		AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(context, currentColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener()
		{
			@Override
			public void onOk(AmbilWarnaDialog pickerDialog, int color)
			{
				if (foreground)
				{
					setForeColor(color);
				}
				else
				{
					setBackColor(color);
				}
			}

				    @Override
		    public void onCancel(AmbilWarnaDialog pickerDialog)
		    {

		    }
	    });
		colorPicker.show();
	}

	/**
	 * Clears the old filter, stores the colour and tints the swatch with SRC_IN. A colour brighter
	 * than 200, such as yellow at 226, gets a second setColorFilter that replaces the tint with
	 * black in SRC_OUT mode. Colour 0 leaves the swatch untinted and shows the off label.
	 */
	private void setBackColor(int color) {
		backColorIv.setColorFilter(null);
		this.backColor = color;

		if (backColor != 0) {
			backColorIv.setColorFilter(backColor, PorterDuff.Mode.SRC_IN);

			int br = brightness(color);

			if (br > 200) {
				//very light color
				backColorIv.setColorFilter(0xff000000, PorterDuff.Mode.SRC_OUT);
			}

			backColorOffTv.setVisibility(View.INVISIBLE);
		}
		else {
			backColorOffTv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same steps as setBackColor, applied to the foreground swatch and its off label.
	 */
	private void setForeColor(int color) {
		foreColorIv.setColorFilter(null);
		this.foreColor = color;

		if (foreColor != 0) {
			foreColorIv.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);

			int br = brightness(color);

			if (br > 200) {
				//very light color
				foreColorIv.setColorFilter(0xff000000, PorterDuff.Mode.SRC_OUT);
			}

			foreColorOffTv.setVisibility(View.INVISIBLE);
		}
		else {
			foreColorOffTv.setVisibility(View.VISIBLE);
		}
	}

	    /**
	     * Holds one SvgItem per file in array order, so grid positions equal array indexes.
	     */
	    class SvgGridAdapter extends BaseAdapter
	    {

		final Context context;
		final int normalColor = 0xffffffff;
		final int highlightColor = 0xffeaeaea;
	 	ArrayList<SvgItem> items = new ArrayList<>();

	 	    public SvgGridAdapter(Context context, File[] resIds)
	 	    {
		    this.context = context;

		    for (File s : resIds)
		    {
			    items.add(new SvgItem(s));
		    }
	    }

	    /**
	     * Does not notify the grid; cleanup detaches the adapter first.
	     */
	    public void clear() {
		    items.clear();
	    }

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			if (position >=0 && position <items.size()) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

	
				
	/**
	 * Recycled cells reuse their GridCellHolder tag instead of looking views up again. Each call
	 * repaints the background from the grid's checked position, so the highlight follows
	 * setItemChecked.
	 */
	@Override
	public View getView(final int position, View v, ViewGroup parent)
	{		
		ViewGroup retval;
		GridCellHolder holder;
		
		if (v == null)
		{	
			//Inflate the instance of our cell container.
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			retval = (ViewGroup) li.inflate(R.layout.svg_dialog_grid_item, parent, false);

			holder = new GridCellHolder();

            holder.cellImage = retval.findViewById(R.id.cellIv);
            holder.backView = retval.findViewById(R.id.backView);

            retval.setTag(holder);
        }
        else
        {
            retval = (ViewGroup) v;
            holder = (GridCellHolder) retval.getTag();
        }

        final boolean checked = gridView.getCheckedItemPosition() == position;
        if (checked) {
            holder.backView.setBackgroundColor(highlightColor);
        } else {
            holder.backView.setBackgroundColor(normalColor);
        }

		SvgItem rp = (SvgItem) getItem(position);
		if (rp != null && rp.file != null && rp.file.exists()) {
			// Only the checked cell loads with a listener, which replaces the weak bitmap. This
			// gives a restored selection a bitmap for OK without any tap.
			if (checked) {
				imageLoader.displayImage(Uri.fromFile(rp.file).toString(), new ImageViewAware(holder.cellImage), displayOptions, null, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String key, View view, Bitmap bm) {
                        if(cachedBitmap != null){
                            cachedBitmap.clear();
                        }

                        cachedBitmap = new WeakReference<>(bm);
                    }
                }, null);
            } else {
                imageLoader.displayImage(Uri.fromFile(rp.file).toString(), new ImageViewAware(holder.cellImage), displayOptions, null, null, null);
            }
		}
			
		return retval;
	}
	    }

	/**
	 * Wraps one SVG file; OK reads its path as the reported label.
	 */
	class SvgItem {
		File file;
		
		public SvgItem(File file)
		{
			this.file = file;
		}
    }

    /**
     * View holder stored as each cell's tag; onItemClick reads its image to take the bitmap.
     */
    class GridCellHolder {
        ImageView cellImage;
        View backView;
    }
}
