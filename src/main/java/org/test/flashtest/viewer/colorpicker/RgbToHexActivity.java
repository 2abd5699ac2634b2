/*
 * Keeps two text fields in sync: a dot-separated decimal RGB entry such as "255.128.0" and a hex
 * entry written without the leading '#'. Each edit in either field records the new text, cancels
 * any sync still queued and posts a ColorSyncTask to run 200 ms later, so only the last edit in a
 * quick burst is converted. The task parses its source field and writes the other field. It then
 * animates the root background and both fields' text colors toward the result and puts the nearest
 * named color in the action bar title. rgbText and hexText hold the last text typed or written,
 * which lets each watcher ignore the change caused by the task's own setText.
 */
package org.test.flashtest.viewer.colorpicker;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import colorname.ColorTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;

public class RgbToHexActivity extends MyAppCompatActivity {

	private final int backgroundColor = 0xfff5f5f5;
	private final int textColor = 0xff424242;
	/**
	 * Requires '#' plus exactly six hex digits; callers prepend the '#' themselves.
	 */
	private final String hexPatternText = "^#([A-Fa-f0-9]{6})$";

	private String rgbText;
	private String hexText;
	private EditText rgbEditText;
	private EditText hexEditText;
	private ViewGroup rootLayout;
	/**
	 * Most recently queued conversion; it is replaced on every edit, so at most one is meant to be
	 * live.
	 */
	private ColorSyncTask pendingSync;
	private Pattern hexPattern;
	private String[] colorNames;
	/**
	 * Created on the first title update and reused afterwards, with only its color changed.
	 */
	private ColorTracker colorNameFinder = null;

	// Converts the text of one field into the other, run after a short delay
	class ColorSyncTask implements Runnable {
		/**
		 * Set by cancel() and checked first in run(), so a task that was already dequeued when it
		 * was replaced still does nothing.
		 */
		boolean cancelled = false;
		boolean fromHex;

		ColorSyncTask(boolean fromHex) {
			this.fromHex = fromHex;
		}

		@Override
		public void run() {
			synchronized (RgbToHexActivity.this) {
				if (cancelled)
					return;
				if (isFinishing())
					return;
				try {
					if (!fromHex) {
						final String txt = rgbEditText.getText().toString().trim();

						// hexText is assigned before setText so the hex watcher sees equal text
						// and does not queue a sync back the other way.
						if (!isValidRgbText(txt)) {
							hexText = "";
							hexEditText.setText(hexText);
							resetColors();
							return;
						}
						// Example: "255.128.0" gives hex "FF8000" and background Color.rgb(255,
						// 128, 0).
						String[] values = txt.split("\\.");
						int red = Integer.parseInt(values[0]);
						int green = Integer.parseInt(values[1]);
						int blue = Integer.parseInt(values[2]);

						int textColor = contrastTextColor(red, green, blue);

						hexText = formatHex(red, green, blue);
						hexEditText.setText(hexText);

						animateBackground(Color.rgb(red, green, blue));
						animateTextColor(textColor);
					} else {
						try {
							String txt = hexEditText.getText().toString().trim();
							boolean isValidHex;
							// Only 3 or 6 characters are accepted, so text typed with a leading
							// '#' (length 4 or 7) is treated as invalid.
							if (txt.length() == 0 || (txt.length() != 3 && txt.length() != 6)) {
								isValidHex = false;
							} else {
								// expand the short form "abc" to "aabbcc"
								if (txt.length() == 3) {
									// Example: "f80" becomes "ff8800".
									txt = txt.substring(0, 1) + txt.substring(0, 1) + txt.substring(1, 2) + txt.substring(1, 2)
											+ txt.substring(2, 3) + txt.substring(2, 3);
								}
								isValidHex = matchesHexPattern("#" + txt);
							}
							if (isValidHex) {
								// The pattern check guarantees six hex digits, so the value is at
								// most 0xFFFFFF and fits an int. For example, "ff8800" gives
								// 16746496, unpacked to {255, 136, 0} and written as "255.136.0".
								int unsignedColor = Integer.parseInt(txt, 16);

								int[] rgbArray = unpackRgb(unsignedColor);
								int textColor = contrastTextColor(rgbArray[0], rgbArray[1], rgbArray[2]);

								rgbText = joinRgb(rgbArray);
								rgbEditText.setText(rgbText);

								animateBackground(Color.rgb(rgbArray[0], rgbArray[1], rgbArray[2]));
								animateTextColor(textColor);
							} else {
								rgbText = "";
								rgbEditText.setText(rgbText);
								resetColors();
							}
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}

		public void cancel() {
			cancelled = true;
		}

		/**
		 * The background animates back to the default, but the text colors switch at once.
		 */
		private void resetColors() {
			animateBackground(backgroundColor);

			rgbEditText.setTextColor(textColor);
			hexEditText.setTextColor(textColor);
		}

		private void animateTextColor(int colorId) {
			try {
				// The start color is read from the hex field only; both fields then receive the
				// same animated value.
				Integer startColor = hexEditText.getCurrentTextColor();
				ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, colorId);
				animator.setDuration(500);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (isFinishing())
							return;
						hexEditText.setTextColor((Integer) animation.getAnimatedValue());
						rgbEditText.setTextColor((Integer) animation.getAnimatedValue());
					}
				});
				animator.start();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		private void animateBackground(int colorId) {
			try {

				Drawable background = rootLayout.getBackground();
				// A background that is not a plain ColorDrawable animates from 0, which is
				// transparent black.
				Integer startColor = 0;
				if (background instanceof ColorDrawable) {
					startColor = ((ColorDrawable) background).getColor();
				}

				ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, colorId);
				animator.setDuration(500);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (isFinishing())
							return;
						rootLayout.setBackgroundColor((Integer) animation.getAnimatedValue());
					}
				});
				animator.start();

				// The title also updates on a reset, so it then names the color nearest the
				// default background.
				updateTitle(colorId);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		// Shows the name of the nearest known color in the action bar title
		private void updateTitle(int colorId) {
			if (colorNameFinder == null) {
				colorNameFinder = new ColorTracker(colorId);
			} else {
				colorNameFinder.setColor(colorId);
			}
			int idx = colorNameFinder.getNearestColorIndex();
			String closestName = "";
			try {
				// An index outside the name array leaves the name empty, and the title ends in ",
				// ".
				if (idx >= 0 && idx < colorNames.length) {
					closestName = colorNames[idx];
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}

			StringBuilder title = new StringBuilder();
			title.append(getString(R.string.rgb_to_hex)).append(", ").append(closestName);
			getSupportActionBar().setTitle(title.toString());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rgb_hex_convert_activity);

		initViews();

		hexPattern = Pattern.compile(hexPatternText);
		colorNames = this.getResources().getStringArray(R.array.color_names);
	}

	private void initViews() {
		setTitle(R.string.rgb_to_hex);

		rootLayout = findViewById(R.id.rootView);
		rgbEditText = findViewById(R.id.rgbValueEd);
		hexEditText = findViewById(R.id.hexValueEd);

		rootLayout.setBackgroundColor(backgroundColor);
		rgbEditText.setTextColor(textColor);
		hexEditText.setTextColor(textColor);
		rgbEditText.setHintTextColor(textColor);
		hexEditText.setHintTextColor(textColor);

		rgbEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Equal text means this field was just written by the task or is unchanged, so no
				// new sync is queued.
				if (s.toString().equals(rgbText)) {
					return;
				}
				rgbText = s.toString();
				if (pendingSync != null) {
					pendingSync.cancel();
					hexEditText.removeCallbacks(pendingSync);
				}
				pendingSync = new ColorSyncTask(false);
				// Both watchers post on hexEditText, so removeCallbacks on that view can remove a
				// pending task of either direction.
				hexEditText.postDelayed(pendingSync, 200);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		hexEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.toString().equals(hexText)) {
					return;
				}
				hexText = s.toString();
				if (pendingSync != null) {
					pendingSync.cancel();
					hexEditText.removeCallbacks(pendingSync);
				}
				pendingSync = new ColorSyncTask(true);
				hexEditText.postDelayed(pendingSync, 200);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only the flag is set here; if the task still runs later, the cancelled check or
		// isFinishing() makes it return.
		if (pendingSync != null) {
			pendingSync.cancel();
		}
	}

	// Picks black or white text depending on the relative luminance of the color
	private int contrastTextColor(int r, int g, int b) {
		// Linearizes each sRGB channel, then weights the channels into relative luminance. For
		// (255, 128, 0): 1.0 and about 0.216 and 0, so L ≈ 0.2126 + 0.7152·0.216 ≈ 0.367 > 0.179,
		// which gives black text.
		double[] rgb = { r / 255.0, g / 255.0, b / 255.0 };
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] <= 0.03928) {
				rgb[i] = rgb[i] / 12.92;
			} else {
				rgb[i] = Math.pow((rgb[i] + 0.055) / 1.055, 2.4);
			}
		}

		double L = 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];
		if (L > 0.179) {
			return Color.BLACK;
		} else {
			return Color.WHITE;
		}
	}

	private String formatHex(int r, int g, int b) {
		// Uppercase, two digits per channel; callers pass channels already checked to be 0..255.
		return String.format("%02X%02X%02X", r, g, b);
	}

	private int[] unpackRgb(int rgb) {
		// Takes bits 16–23, 8–15 and 0–7 as red, green and blue.
		return new int[] { (rgb & 0xFF0000) >> 16, (rgb & 0xFF00) >> 8, rgb & 0xFF };
	}

	/**
	 * Produces the same dotted form that isValidRgbText accepts, e.g. {255, 136, 0} becomes
	 * "255.136.0".
	 */
	private String joinRgb(int[] rgb) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rgb.length; i++) {
			sb.append(intToString(rgb[i]));
			if (i != rgb.length - 1) {
				sb.append(".");
			}
		}
		return sb.toString();
	}

	private boolean matchesHexPattern(String hexColor) {
		Matcher matcher = hexPattern.matcher(hexColor);

		return matcher.matches();
	}

	private boolean isValidRgbText(String rgb) {
		if (rgb.length() == 0) {
			return false;
		}
		boolean hasDot = rgb.contains(".") || rgb.contains("..");
		if (!hasDot) {
			return false;
		}
		String[] values = rgb.split("\\.");
		// split drops trailing empty parts, so "1.2." yields two parts and fails; "1..2" yields an
		// empty middle part and fails.
		if (values.length != 3 || values[0].equals("") || values[1].equals("") || values[2].equals("")) {
			return false;
		}
		// Non-numeric parts such as "a.b.c", or parts too long for an int, are rejected here.
		int red;
		int green;
		int blue;
		try {
			red = Integer.parseInt(values[0]);
			green = Integer.parseInt(values[1]);
			blue = Integer.parseInt(values[2]);
		} catch (NumberFormatException e) {
			return false;
		}
		// Signed parts such as "-1" parse but are rejected by this range check.
		if (red > 255 || red < 0 || green > 255 || green < 0 || blue > 255 || blue < 0) {
			return false;
		}
		return true;
	}

	private String intToString(int val) {
		return new StringBuilder().append(val).toString();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The action bar's up arrow closes the screen.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
