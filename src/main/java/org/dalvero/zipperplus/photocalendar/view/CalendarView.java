/*
 * Draws a month calendar as a seven-by-seven tile grid. Row 0 holds the year.month label, previous
 * and next arrow icons, and the weekday names. Rows 1 to 6 hold the days, padded with the end of
 * the previous month and the start of the next. setToday or shiftMonth picks the month, then
 * updateMonthInfo derives the values that onDraw and setSelection both rely on. updateTimeRange
 * computes the month's time range and calls the activity, so setActivity must come first. onDraw
 * also uses the tile sizes, text offsets, icon bounds and header rectangle that only onSizeChanged
 * sets.
 */
package org.dalvero.zipperplus.photocalendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

import org.dalvero.zipperplus.R;
import org.dalvero.zipperplus.photocalendar.ShowCalendarActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;

public class CalendarView extends View {
	
	/**
	 * Local-time epoch milliseconds of the 1st of the displayed month and of the 1st of the next
	 * month, set by updateTimeRange.
	 */
	public long startMillis=0;
	public long endMillis=0;

	private final Rect selectionRect = new Rect();
	private final RectF selectionRectF = new RectF();

	private ShowCalendarActivity activity;

	/**
	 * month is zero-based, as Calendar returns it, so 0 is January.
	 */
	public int month;
	public int year;
	/**
	 * selectedDay is a day of the displayed month counted from 1; setSelection can leave it
	 * outside 1..daysInMonth.
	 */
	public int todayDay, selectedDay;
	public String today;
	
	private String monthLabel;
	
	/**
	 * Column (0 is Sunday) and row of the selected cell; row 0 is the header, so days use rows 1
	 * to 6.
	 */
	private int selX, selY;
	/**
	 * firstWeekday is the Calendar.DAY_OF_WEEK of the 1st, 1 for Sunday through 7 for Saturday.
	 */
	private int firstWeekday, daysInMonth, daysInPrevMonth;
	private int viewWidth, viewHeight;
	
	/**
	 * Each tile is a seventh of the view's width and height.
	 */
	private float tileWidth, tileHeight;
	
	private float dateTextSize, weekdayTextSize, dayTextSize, otherMonthTextSize;
	/**
	 * textOffsetX centers text across a tile; textOffsetY is a text baseline's distance from the
	 * tile's top edge.
	 */
	private float textOffsetX, textOffsetY;
	private float cellPadding;
	private float selectionStrokeWidth;
	
	private String[] weekdayLabels;
	
	private Paint darkPaint;
	private Paint highlightPaint; 
	private Paint lightPaint;
	private Paint backgroundPaint;
	private Paint dayTextPaint;
	private Paint weekdayTextPaint;
	private Paint otherMonthTextPaint;
	
	private int sundayColor;
	private int saturdayColor;
	private int normalDayColor;
	private int foregroundColor;
	private int darkColor;
	private int selectedTextColor;
	
	private Drawable prevMonthIcon;
	private Drawable nextMonthIcon;
	
	/**
	 * Arrow hit areas, each the icon bounds grown by 10 pixels on every side, rebuilt in
	 * onSizeChanged.
	 */
	public Rect prevButtonRect;
	public Rect nextButtonRect;
	
	private Context context;

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public void setActivity(ShowCalendarActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Resolves colors, paints and icons once per construction; SRC_IN tints both arrows dark gray
	 * while keeping their shapes.
	 */
	private void init(Context context) {
		this.context=context;
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		
		backgroundPaint=new Paint();
		backgroundPaint.setColor(Color.WHITE);
		
		darkPaint=new Paint();
		darkPaint.setColor(this.getResources().getColor(R.color.cal_dark));
		
		highlightPaint=new Paint();
		highlightPaint.setColor(this.getResources().getColor(R.color.cal_hilite));
		
		lightPaint=new Paint();
		lightPaint.setColor(this.getResources().getColor(R.color.cal_light));
		
		foregroundColor = this.getResources().getColor(R.color.cal_foreground);
		darkColor = this.getResources().getColor(R.color.cal_dark);
		
		dayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dayTextPaint.setColor(foregroundColor);
		dayTextPaint.setStyle(Paint.Style.FILL);	    
		dayTextPaint.setSubpixelText(true);
		dayTextPaint.setDither(true);
		dayTextPaint.setFakeBoldText(false);
		
		otherMonthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		otherMonthTextPaint.setColor(darkColor);
		otherMonthTextPaint.setStyle(Paint.Style.FILL);
		
		weekdayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		weekdayTextPaint.setColor(foregroundColor);
		weekdayTextPaint.setStyle(Paint.Style.FILL);
		
		sundayColor = this.getResources().getColor(R.color.cal_sunday);
		saturdayColor = this.getResources().getColor(R.color.cal_satday);
		normalDayColor = this.getResources().getColor(R.color.cal_normalday);
		selectedTextColor = Color.rgb(255, 255, 255);

		prevMonthIcon = this.getResources().getDrawable(R.drawable.prev_month);
		prevMonthIcon.setColorFilter(Color.DKGRAY,PorterDuff.Mode.SRC_IN);
		nextMonthIcon = this.getResources().getDrawable(R.drawable.next_month);
		nextMonthIcon.setColorFilter(Color.DKGRAY,PorterDuff.Mode.SRC_IN);
	}
	
	
	/**
	 * Scales about the center of the drawable's current bounds and restores the canvas so the
	 * scale does not reach later drawing. A scale of 1 or more is read as a percentage, so 60
	 * becomes 0.6.
	 */
	private void drawScaled(Canvas canvas, Drawable drawable, float scale) {
		canvas.save();
		Rect r = drawable.getBounds();
		float cx = r.exactCenterX();
		float cy = r.exactCenterY();
		if (scale >= 1) {
			scale = scale/100f;
		}
		canvas.translate(cx, cy);
		canvas.scale(scale, scale);
		canvas.translate(-cx, -cy);
		drawable.draw(canvas);
		canvas.restore();
	}
	
	public float getTileHeight()
	{
		return tileHeight;
	}
	
	public void setTileHeight(float tileHeight)
	{
		this.tileHeight=tileHeight;
	}
	
	public float getTileWidth()
	{
		return tileWidth;
	}
	
	public void setTileWidth(float tileWidth)
	{
		this.tileWidth=tileWidth;
	}
	
	/**
	 * Fills cellBounds with tile (x, y) shrunk by padding on every side, each edge truncated to
	 * whole pixels; tile width 100, x 2 and padding 2 give left 202 and right 298.
	 */
	private void computeCellBounds(int x, int y, RectF cellBounds, int padding) {
		cellBounds.set((int) (x * getTileWidth() + padding),
				(int) (y * getTileHeight() + padding),
				(int) (x * getTileWidth() + getTileWidth() - padding),
				(int) (y * getTileHeight() + getTileHeight() - padding));
	}
	
	/**
	 * Like computeCellBounds without padding: the full pixel rectangle of column x and row y.
	 */
	private void computeCellRect(int x, int y, Rect cellRect) {
		cellRect.set((int) (x * getTileWidth()),
				(int) (y * getTileHeight()),
				(int) (x * getTileWidth() + getTileWidth()),
				(int) (y * getTileHeight() + getTileHeight()));
	}
	
	/**
	 * Moves the shown month by shift months, negative going back; Calendar carries the year, so
	 * month 11 plus 1 becomes month 0 of the next year. The calendar stays on the 1st, so todayDay
	 * becomes 1 and updateDate receives the 1st.
	 */
	public void shiftMonth(int shift) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, 1);
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		calendar.add(Calendar.MONTH, shift);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		todayDay = calendar.get(Calendar.DATE);
		updateDate(calendar, true);
	}
	
	/**
	 * For month 0, month-1 is -1, which the lenient Calendar rolls back to the previous year's
	 * last month. The label pads the month counted from one, so year 2010 with month 2 gives
	 * 2010.03.
	 */
	public void updateMonthInfo() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, 1);
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		
		daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		firstWeekday = calendar.get(Calendar.DAY_OF_WEEK);
		
		Calendar prevCalendar = Calendar.getInstance();
		prevCalendar.set(year, month-1, 1);
		daysInPrevMonth = prevCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		monthLabel=String.format("%d.%02d",year,month+1);
	}
	
	public void notifyChanged() {
	}
	
	/**
	 * If the old selected day is missing from the new month, the 1st is selected instead. c must
	 * point at the 1st, so DAY_OF_WEEK minus 1 is its column in row 1, and setSelection then
	 * computes day 1.
	 */
	public void updateDate(Calendar c, boolean keepSelection) {
		updateMonthInfo();
		updateTimeRange();

		int numDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (selectedDay > numDays) {
			setSelection(c.get(Calendar.DAY_OF_WEEK)-1, 1);
		}

		invalidate();
	}
	
	/**
	 * Date takes the year minus 1900; a month of 12 from month+1 rolls into the next year's month
	 * 0.
	 */
	public void updateTimeRange() {
		Date startDate = new Date(year-1900, month, 1);
		Date endDate = new Date(year-1900, month+1, 1);

		startMillis = startDate.getTime();
		endMillis = endDate.getTime();
		activity.reloadGallery();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (today==null) {
			return;
		}

		// Each grid line is drawn twice, a light line and a highlight line one pixel further on,
		// giving a two-tone edge.
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		// Vertical lines start at 0.6 of the first tile height, under the month label, and reach
		// the bottom of row 6.
		for (int i=0; i<7; i++) {
			canvas.drawLine(i*getTileWidth(), getTileHeight()*1-getTileHeight()*0.40f, i*getTileWidth(), getTileHeight()*7, lightPaint);
			canvas.drawLine(i*getTileWidth()+1, getTileHeight()*1-getTileHeight()*0.40f, i*getTileWidth()+1, getTileHeight()*7, highlightPaint);
		}
		// Separator between the month label and the weekday names.
		canvas.drawLine(0, getTileHeight()*0.6f, getWidth(), getTileHeight()*0.6f, lightPaint);
		canvas.drawLine(0, getTileHeight()*0.6f+1, getWidth(), getTileHeight()*0.6f+1, highlightPaint);

		for (int i=1; i<=7; i++) {
			canvas.drawLine(0, i*getTileHeight(), getWidth(), i*getTileHeight(), lightPaint);
			canvas.drawLine(0, i*getTileHeight()+1, getWidth(), i*getTileHeight()+1, highlightPaint);
		}


		// The label uses the larger date size; dayTextPaint switches to the day size before the
		// day loop.
		dayTextPaint.setColor(foregroundColor);
		dayTextPaint.setTextSize(dateTextSize);
		dayTextPaint.setTextAlign(Paint.Align.CENTER);
		weekdayTextPaint.setTextAlign(Paint.Align.CENTER);
		
		//표시되는 해당월이 2010.12 이렇게 나오는 글씨부분
		canvas.drawText(monthLabel, headerRect.left+headerRect.width()/2, headerRect.top, dayTextPaint);
		
		Rect bounds=new Rect();
		dayTextPaint.getTextBounds(monthLabel, 0, 1, bounds);

		// Vertical middle of the label: its baseline minus half the ascent. Both arrows are
		// re-centered on it at each draw, while left and right stay where onSizeChanged put them.
		int iconOffsetY = headerRect.top - (int)(Math.abs(dayTextPaint.getFontMetrics().ascent)/2f);
		int bh = prevMonthIcon.getIntrinsicHeight();
		prevMonthIcon.getBounds().top = iconOffsetY - bh/2;
		prevMonthIcon.getBounds().bottom = prevMonthIcon.getBounds().top+bh;
		int ih = nextMonthIcon.getIntrinsicHeight();
		nextMonthIcon.getBounds().top = iconOffsetY - ih/2;
		nextMonthIcon.getBounds().bottom = nextMonthIcon.getBounds().top+ih;
		// Arrows are drawn at 60 percent of their size about their own centers.
		drawScaled(canvas,prevMonthIcon,60f);
		drawScaled(canvas,nextMonthIcon,60f);

		Paint labelPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextSize(weekdayTextSize);
		labelPaint.setSubpixelText(true);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		
		//요일표시 (SUN MON TUE ........ ) 부분
		for (int i=0; i<7; i++) {
			// Sunday and Saturday names take their own colors; weekdayLabels comes from setToday
			// and is read at indexes 0 to 6.
			if (i==0) labelPaint.setColor(this.getResources().getColor(R.color.cal_sunday));
			else if (i==6) labelPaint.setColor(this.getResources().getColor(R.color.cal_satday));
			else labelPaint.setColor(this.getResources().getColor(R.color.cal_normalday));
			// Weekday baselines sit at twice textOffsetY, within the header row.
			canvas.drawText(weekdayLabels[i], (i)*getTileWidth()+textOffsetX, 2*textOffsetY, labelPaint);
		}
		
		int lastRow=0;
		// nextDay starts at the first previous-month day shown before the 1st. With a 30-day
		// previous month and firstWeekday 4, columns 0 to 2 show 28, 29 and 30. With firstWeekday
		// 1 no leading cells are drawn.
		int nextDay = (daysInPrevMonth - firstWeekday)+2, day=1;
		dayTextPaint.setTextSize(dayTextSize);
		boolean haveThumbnail=false;
		Rect cellRect;

		for (int row=1; row<7; row++) {
			for (int col=0; col<7; col++) {
				if (row==1 && col<firstWeekday-1) {
					canvas.drawText(String.valueOf(nextDay), col*getTileWidth()+textOffsetX, row*getTileHeight()+textOffsetY, otherMonthTextPaint);
					nextDay++;
				}
				else if (day>daysInMonth) {
					if (row==lastRow) {
						canvas.drawText(String.valueOf(day-daysInMonth), col*getTileWidth()+textOffsetX, row*getTileHeight()+textOffsetY, otherMonthTextPaint);
						day++;
					}
				}
				else {
					// A thumbnail from the activity for this day is stretched over the whole cell.
					haveThumbnail=false;
					Bitmap bm = activity.loadThumbnail(day);
					if (bm!=null) {
						haveThumbnail=true;
						cellRect=new Rect();
						computeCellRect(col, row, cellRect);
						canvas.drawBitmap(bm, null, cellRect, null);
					}
					// The selected cell is located while drawing, so selX, selY and the selection
					// rectangles follow the selected day to its cell in this month.
					if (selectedDay == day) {
						setSelX(col);
						setSelY(row);
						computeCellRect(getSelX(), getSelY(), selectionRect);
						computeCellBounds(getSelX(), getSelY(), selectionRectF, 2);
					}
					
					//오늘날짜표시하기
					if (today.equals(year+"."+month+"."+day)) {
						// Reached when year, zero-based month and day match the key from setToday.
						// The translucent circle sits on the number's vertical middle, with a
						// radius of 38 percent of the smaller tile side.
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setColor(Color.rgb(103, 58, 183));
						paint.setStyle(Paint.Style.FILL);
						paint.setAlpha(50);

						canvas.drawCircle(col*getTileWidth()+getTileWidth()/2, row*getTileHeight()+textOffsetY+(dayTextPaint.descent()+dayTextPaint.ascent())/2, Math.min(getTileWidth(), getTileHeight())*0.38f, paint);
					}

					// The color is reset in every cell, so only columns 0 and 6 get the Sunday and
					// Saturday colors.
					if(col==0) {
						dayTextPaint.setColor(sundayColor);	
						weekdayTextPaint.setColor(sundayColor);
					}
					else if(col==6) {
						dayTextPaint.setColor(saturdayColor);
						weekdayTextPaint.setColor(saturdayColor);
					}
					else {
						dayTextPaint.setColor(normalDayColor);
						weekdayTextPaint.setColor(normalDayColor);
					}
					
					//캘린더에 날짜표시(숫자)
					if(haveThumbnail){
						// Over a thumbnail the number is white and drawn at half the usual
						// offsets, toward the upper left.
						dayTextPaint.setColor(selectedTextColor);
						canvas.drawText(Integer.toString(day), col*getTileWidth() + (textOffsetX/2), row*getTileHeight()+(textOffsetY/2), dayTextPaint);
					}
					else canvas.drawText(Integer.toString(day), col*getTileWidth() + textOffsetX, row*getTileHeight()+textOffsetY, dayTextPaint);

					// Records the last day's row so that next-month numbers are drawn only there.
					if (day == daysInMonth) lastRow = row;
					day++;
				}
			}
		}

		// Outline of the selected cell, inset by half the stroke width so the stroke stays inside
		// the cell.
		Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outerPaint.setColor(Color.LTGRAY);
		outerPaint.setStyle(Paint.Style.STROKE);
		outerPaint.setStrokeWidth(selectionStrokeWidth);
		Rect outerRect = new Rect(selectionRect);
		outerRect.inset((int) (selectionStrokeWidth / 2.0f),
				(int) (selectionStrokeWidth / 2.0f));
		canvas.drawRect(outerRect, outerPaint);
	}

	public int getSelX()
	{
		return selX;
	}
	
	public void setSelX(int selX)
	{
		this.selX=selX;
	}

	public int getSelY()
	{
		return selY;
	}
	
	public void setSelY(int selY)
	{
		this.selY=selY;
	}
	
	/**
	 * Reads the Bundle from onSaveInstanceState. setSelection recomputes selectedDay from the
	 * current firstWeekday before the superclass state is restored.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bd=(Bundle) state;
		setSelection(bd.getInt("SEL_X"), bd.getInt("SEL_Y"));
		super.onRestoreInstanceState(bd.getParcelable("VIEW_STATE"));
	}

	/**
	 * Wraps the superclass state in a Bundle along with the selected column and row.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable state=super.onSaveInstanceState();
		Bundle bd=new Bundle();
		bd.putInt("SEL_X", this.getSelX());
		bd.putInt("SEL_Y", this.getSelY());
		bd.putParcelable("VIEW_STATE", state);
		return bd;
	}

	/**
	 * headerRect's top is the label's baseline. headerBoundsRect is the label box above that
	 * baseline, padded by 20 pixels. Both are built in onSizeChanged.
	 */
	public Rect headerRect, headerBoundsRect;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth=w;
		viewHeight=h;

		setTileWidth(viewWidth/7f);
		setTileHeight(viewHeight/7f - 0.0f);

		computeCellRect(getSelX(), getSelY(), selectionRect);

		dateTextSize = DensityUtil.dpToPx(20);
		weekdayTextSize = DensityUtil.dpToPx(16);
		dayTextSize = DensityUtil.dpToPx(16);
		cellPadding = getTileHeight() * 0.25f;

		otherMonthTextSize = DensityUtil.dpToPx(16);

		selectionStrokeWidth = DensityUtil.dpToPx(2);
		otherMonthTextPaint.setTextSize(otherMonthTextSize);

		// The previous arrow starts 0.6 tile widths from the left edge, and the next arrow ends
		// the same distance from the right edge.
		int iw = (int)(getTileWidth()*0.6f);
		prevMonthIcon.setBounds(iw, 0, iw+prevMonthIcon.getIntrinsicWidth(), prevMonthIcon.getIntrinsicHeight());
		prevButtonRect = new Rect(iw-10,-10, iw+prevMonthIcon.getIntrinsicWidth()+10, prevMonthIcon.getIntrinsicHeight()+10);
		iw = viewWidth - iw - nextMonthIcon.getIntrinsicWidth();
		nextMonthIcon.setBounds(iw, 0, iw + nextMonthIcon.getIntrinsicWidth(), nextMonthIcon.getIntrinsicHeight());
		nextButtonRect = new Rect(iw-10, -10, iw + nextMonthIcon.getIntrinsicWidth()+10, nextMonthIcon.getIntrinsicHeight()+10);

		// textOffsetY uses date-size metrics so text centers one third down a tile. Tile height
		// 90, ascent -40 and descent 10 give 30 + 15 = 45. It is raised to at least 10.
		dayTextPaint.setTextSize(dateTextSize);
		textOffsetX = getTileWidth()/2f;
		Paint.FontMetrics fontMetrics=dayTextPaint.getFontMetrics();
		textOffsetY = getTileHeight()/3f - (fontMetrics.ascent+fontMetrics.descent)/2f;
		if (textOffsetY < 10) textOffsetY = 10;

		headerRect = new Rect();
		headerBoundsRect = new Rect();
		// The header is measured on a fixed ten-character sample, so its size does not change with
		// the label shown.
		dayTextPaint.getTextBounds("2010.11.11", 0, 10, headerRect);

		int left = (viewWidth-headerRect.width())/2;
		int top = (int)textOffsetY;
		headerRect.set(left, top, left+headerRect.width(), top+Math.abs(headerRect.height()));
		top -= Math.abs(headerRect.height());
		headerBoundsRect.set(left-20, top-20, left+headerRect.width()+20, top+Math.abs(headerRect.height())+20);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Maps cell (x, y) to selectedDay = (y-1)*7 + x+1 - (firstWeekday-1); with firstWeekday 4, row
	 * 2 column 0 gives 7+1-3 = 5. x and y are clamped to 0..6, but a raw y outside 1..6 returns
	 * before any day is computed.
	 */
	public void setSelection(int x, int y) {

		setSelX(Math.min(Math.max(x, 0-0), 6-0));
		setSelY(Math.min(Math.max(y, 0), 6));

		if (y<1 || y>6)
		{
			return;
		}

		selectedDay = ((getSelY()-1)*7+(getSelX()+1))-(7-(8-firstWeekday));
		
		// A cell outside the month returns here, with selX, selY and selectedDay already changed
		// but no repaint or adapter call.
		if (selectedDay < 1 || selectedDay > daysInMonth) {
			return;
		}

		computeCellRect(getSelX(), getSelY(), selectionRect);

		invalidate();

		// Exceptions from the adapter are logged rather than passed to the caller.
		try {
			activity.adapter.setDayItems(selectedDay);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

	}

	/**
	 * Shows and selects the calendar's day. The today key keeps the zero-based month without
	 * padding, so the 5th of month 0 in year Y becomes Y.0.5, the same form onDraw compares
	 * against.
	 */
	public void setToday(Calendar calendar, Context context) {
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		todayDay = calendar.get(Calendar.DATE);
		selectedDay = todayDay;
		today=year+"."+month+"."+todayDay;

		weekdayLabels = context.getResources().getStringArray(R.array.days_label);

		updateMonthInfo();
		updateTimeRange();
	}
}
