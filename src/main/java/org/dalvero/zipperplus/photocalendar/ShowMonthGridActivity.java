/*
 * Shows every photo taken in one calendar month as a list of day headers, each followed by rows of
 * up to four thumbnails. onCreate reads the Year and Month strings from the launching intent and
 * turns them into start and end millisecond bounds. It then starts PopulateTask, which reloads the
 * saved album filters and builds an AlbumGridAdapter that queries the media store; when the task
 * finishes, the adapter is attached to the list. Tapping a thumbnail opens
 * ShowMonthDetailFastActivity with the year, month and photo id. If the activity pauses while
 * finishing, the load is stopped.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;

import note.StringTokenizer2;

public class ShowMonthGridActivity extends MyAppCompatActivity implements DialogInterface.OnCancelListener,
		View.OnClickListener, AbsListView.OnScrollListener {
	
	private Handler mHandler;
	private ListView mListView;
	/** 월 일별 전체 사진 목록 어댑터 */
	public AlbumGridAdapter mAdapter;
	/* 날자형식 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");//$NON-NLS-1$
	/* 날자형식 */
	private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd E");//$NON-NLS-1$
	
	private PopulateTask mPopulateTask;
	private ProgressDialog progDialog;
	/** 사용자가 스크롤 중인지 확인하는 변수 */
	private boolean mScrolled = false;
	/** 보여줄 년도 */
	private int mYear;
	/** 보여줄 월 */
	private int mMonth;
	/** 조회시작시간 */
	private long startMillis ;
	/** 조회종료시간 */
	private long endMillis ;
	/** 체크된 앨범 필터목록 */
	private HashSet mCheckedFilters ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_album_gridpage);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent intent =getIntent() ;
		Bundle bundle =intent.getExtras() ;
		// Without a Year or Month extra there is no range to show, so the activity closes at once.
		if(!bundle.containsKey("Year")) { finish(); return; }  //$NON-NLS-1$
		String syear =bundle.getString("Year");    //$NON-NLS-1$
		
		if(!bundle.containsKey("Month")) { finish(); return; } //$NON-NLS-1$
		String smonth =bundle.getString("Month");  //$NON-NLS-1$
		
		try {
			// A non-numeric or missing value throws here, and the catch below logs it and closes
			// the activity.
			int _year =Integer.parseInt(syear) ;
			int _month =Integer.parseInt(smonth) ;
			this.mYear =_year ;
			this.mMonth =_month ;
			// The deprecated Date constructor takes the year minus 1900 and a zero-based month,
			// and it rolls out-of-range months over. Month "5" therefore gives the first of May,
			// and the end bound is the first of the following month, which is excluded by the
			// query. Month "12" puts the end on January 1 of the next year.
			Date _startDate =new Date(_year-1900,_month-1,1) ;
			Date _endDate =new Date(_year-1900,_month,1) ;
			this.startMillis =_startDate.getTime() ;
			this.endMillis =_endDate.getTime() ;
		} catch (Exception e) {
			AppLog.logThrowable(e);
			finish();
			return;
		}
		// The set is created empty here; PopulateTask refills it from preferences before the query
		// runs.
		this.mCheckedFilters =new HashSet() ;
		mListView =(ListView) findViewById(R.id.album_list);
		mListView.setOnScrollListener(this);
		
		ActionBar ab =getSupportActionBar() ;
		ab.setTitle(this.mYear+"."+this.mMonth);
		
		mPopulateTask =new PopulateTask(this) ;
		mPopulateTask.startTask(new Void[]{null});
		
		initHandler();
		showProgress(getString(R.string.msg_wait_a_moment));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * A scrollState of 0 is AbsListView.SCROLL_STATE_IDLE. When scrolling stops, any queued
	 * refresh is dropped, one refresh runs now and a second one runs 200 ms later.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == 0) {// 스크롤 완료상태
			this.mScrolled = false;
			this.mHandler.removeMessages(0);
			this.mHandler.sendEmptyMessage(0);
			this.mHandler.sendEmptyMessageDelayed(0, 200L);
		} else {// 스크롤 처리중
			this.mScrolled = true;
		}
	}
	
	public void onScroll(AbsListView listView, int first, int visibleCount, int totalCount) {
	}
	
	/**
	 * Message 0 redraws the list. It does nothing while the activity is finishing, and also before
	 * the background task has created the adapter.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (isFinishing()) {
						return;
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					return;
				}
			}
		};
	}
	
	/**
	 * A failed dismiss is only logged. The field is still cleared so that a later showProgress can
	 * create a new dialog.
	 */
	private void dismissProgress() {
		if (progDialog != null) {
			try {
				progDialog.dismiss();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			progDialog = null;
		}
	}
	
	/**
	 * Only one dialog exists at a time. A second call while a dialog is showing leaves the
	 * existing message in place.
	 */
	private void showProgress(String message) {
		if (progDialog == null) {
			progDialog = ProgressDialogs.createProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage(message);
			progDialog.setCancelable(false);
			progDialog.setOnCancelListener(this);
			progDialog.show();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	/**
	 * Builds the filter set and the adapter off the main thread, then attaches the adapter to the
	 * list once the work is done, unless the task was cancelled.
	 */
	class PopulateTask extends CommonTask<Void, Void, Void> {
		private Context mCtx;
		
		PopulateTask(Context ctx) {
			mCtx = ctx;
		}
		
		/**
		 * Setting the adapter's flag makes the loadPhotos row loop stop at its next row, and then
		 * the task itself is cancelled.
		 */
		public void stopTask() {
			if (mAdapter != null) {
				mAdapter.cancelled = true;
			}
			super.cancel(true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Clearing first means a filter removed from preferences since the last load no longer
			// restricts the query.
			mCheckedFilters.clear() ;
			SharedPreferences pref = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);//$NON-NLS-1$
			String savedCheckedFilters = pref.getString("checked_filter_pref_key", "");//$NON-NLS-1$//$NON-NLS-2$
			
			if (!TextUtils.isEmpty(savedCheckedFilters)) {
				// The saved value holds album names joined by "!@#$". Empty tokens are skipped, so
				// they never become a filter.
				StringTokenizer2 st = new StringTokenizer2(savedCheckedFilters, "!@#$");//$NON-NLS-1$
				while (st.hasMoreTokens()) {
					String one = st.nextToken();
					if (TextUtils.isEmpty(one)) {
						continue;
					}
					mCheckedFilters.add(one) ;
				}
			}
			
			// The adapter is assigned from the background thread. The handler's null check covers
			// refreshes that arrive before this point.
			mAdapter = new AlbumGridAdapter(mCtx);
			mAdapter.loadPhotos();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismissProgress();
			if (isCancelled()) {
				return;
			}
			mListView.setAdapter(mAdapter);
		}
	}
	
	/** 월 일별 전체 사진 목록 어댑터 */
	private class AlbumGridAdapter extends BaseAdapter {
		public boolean cancelled =false ;
		private Context context;
		/** 일별 사진아이템 목록 Map */
		private HashMap itemMap;
		/** 일별사진아이템 보여질 아이템 정보 */
		private ArrayList sections;
		/** 일별 구분자 위치 Set */
		private HashSet separatorPositions;
		/** 레이아웃 Inflator */
		private LayoutInflater inflater;
		/* 썸네일 사이즈 */
		private final int thumbSize ;
		/* 디스플레이할 썸네일 사이즈 : 센터크롭되므로 썸네일 단위에 유사함  */
		private final int thumbSizeCopy ;
		private TextView dayLabel ;
		
		/** 년/월별 사진 목록 어댑터 생성자 */
		public AlbumGridAdapter(Context context) {
			super();
			this.context = context;
			itemMap = new HashMap();
			sections = new ArrayList();
			separatorPositions =new HashSet() ;
			this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 42 dp converted to pixels. Both fields hold the same value and are passed to Glide
			// as the width and height of a square center-cropped thumbnail.
			thumbSize =(int)DensityUtil.dipToPixels(context, 42.0F);
			thumbSizeCopy =thumbSize ;
		}
		
		/** 년/월별 모든 사진정보를 불러옴  */
		public void loadPhotos() {
			Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] COLUMNS ={ Images.Media.BUCKET_DISPLAY_NAME, BaseColumns._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN } ;
			ContentResolver cr =getContentResolver();
			// The range is half-open, from start inclusive to end exclusive. Results come back
			// newest first, and grouping by day relies on that order.
			String selection =MediaStore.Images.Media.DATE_TAKEN +" >= "+ DatabaseUtils.sqlEscapeString(String.valueOf(startMillis)) +" AND "+ MediaStore.Images.Media.DATE_TAKEN +" < "+ DatabaseUtils.sqlEscapeString(String.valueOf(endMillis));
			Cursor cur = null;
			String where = selection;
			String orderBy = MediaStore.Images.Media.DATE_TAKEN +" DESC" ;
			// Album filtering applies only when 1 to 19 names are checked. With none, or with 20
			// or more, every album in the month is shown. For example, checked names A and B
			// append " AND ( bucket_display_name = 'A' OR bucket_display_name = 'B' )", with each
			// name escaped by sqlEscapeString.
			if (mCheckedFilters.size() > 0 && mCheckedFilters.size() < 20) {
				StringBuilder sb = new StringBuilder();
				Iterator it = mCheckedFilters.iterator();
				while (it.hasNext()) {
					sb.append(Images.Media.BUCKET_DISPLAY_NAME).append(" = ").append(DatabaseUtils.sqlEscapeString((String) it.next()));//$NON-NLS-1$
					if (it.hasNext()) {
						sb.append(" OR ");//$NON-NLS-1$
					}
				}
				if (sb.length() > 0) {
					where = where + " AND ( ";//$NON-NLS-1$
					where = where + sb.toString();
					where = where + " )";//$NON-NLS-1$
				}
			}
			// If the filtered query throws, it is retried with only the date range, so the month
			// still shows, just without album filtering.
			try {
				cur = Images.Media.query(cr, contentUri, COLUMNS, where, orderBy);
			} catch (Exception e) {
				AppLog.logThrowable(e);
				cur = Images.Media.query(cr, contentUri, COLUMNS, selection, orderBy);
			}
			if(cur != null) {
				int bucketColIndex = cur.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME);
				int idColIndex = cur.getColumnIndex(BaseColumns._ID);
				int dataColIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA);
				int dateTakenColIndex = cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
				
				try {
					DateSection dtSection =null ;
					String lastDate ="";//$NON-NLS-1$
					while(cur.moveToNext()) {
						if(cancelled) {
							break;
						}
						String bucketName = cur.getString(bucketColIndex);
						String data = cur.getString(dataColIndex);
						int photoId = cur.getInt(idColIndex) ;
						String sDateTaken = cur.getString(dateTakenColIndex);
						// Rows are skipped when the album name is empty, the path is empty, the
						// path is not a regular file, or the file has zero length.
						if(bucketName == null || bucketName.length() == 0) {
							continue;
						}
						if (!StringUtils.isNotEmpty(data)) {
							continue;
						}
						File fData = new File(data);
						if (!fData.isFile()) {
							continue;
						}
						if (fData.length() == 0) {
							continue;
						}
						long llDateTaken = 0L;
						String dateText = "";//$NON-NLS-1$
						// If the date fails to parse, dateTaken stays 0 and dateText stays "".
						// Such photos group under a separator that shows the unknown-date label.
						try {
							llDateTaken = Long.parseLong(sDateTaken);
							dateText = dayFormat.format(new Date(llDateTaken));
						} catch (Exception ignore) {	AppLog.logThrowable(ignore);	}
						// The null check forces a separator for the very first photo, even when
						// its dateText equals the initial "". For example, six photos on one day
						// followed by one on the previous day give [separator, row of 4, row of 2,
						// separator, row of 1], with separators at indexes 0 and 3.
						if (dtSection == null || !lastDate.equals(dateText)) {
							lastDate = dateText;
							separatorPositions.add(this.sections.size()) ;
							DateSection sectionSep =new DateSection(dateText) ;
							this.sections.add(sectionSep) ;
							dtSection =new DateSection(dateText) ;
							this.sections.add(dtSection) ;
						}
						else if(dtSection.photos.size() >= 4) {
							dtSection =new DateSection(dateText) ;
							this.sections.add(dtSection) ;
						}
						PhotoItem p =new PhotoItem( photoId, "", data, llDateTaken, null );
						dtSection.photos.add( p );
					}
				} catch(Exception e) {
					AppLog.logThrowable( e );
				} catch(OutOfMemoryError e) {
					AppLog.logThrowable( e );
				}
				try {
					cur.close() ;
				} catch(Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
		
		public int getCount() {
			return this.sections.size();
		}
		
		public Object getItem(int position) {
			if(position < 0 || position >= getCount()) {
				return null;
			}
			return this.sections.get(position) ;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		@Override
	    public int getViewTypeCount() {
	        return 2;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        // Type 1 is a day separator and type 0 is a photo row. Keeping these apart lets
	        // ListView hand each getView a recycled view of the matching layout.
	        return this.separatorPositions.contains(position) ? 1 : 0;
	    }
		
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = this.getItemViewType(position) ;
			ViewGroup layout =null;
			if(convertView == null) {
				switch(type) {
					case 0: {
						layout =(ViewGroup) this.inflater.inflate(R.layout.show_album_grid_item, parent, false) ;
					}
					break ;
					case 1: {
						layout =(ViewGroup) this.inflater.inflate(R.layout.show_album_grid_seprator, parent, false) ;
					}
					break ;
				}
			} else {
				layout = (ViewGroup) convertView;
			}
			// Separator entries are also DateSection objects; only their title is used.
			DateSection section =(DateSection) getItem(position);
			if(section != null) {
				switch(type) {
					case 0: {
						CardView imgLayout1 = (CardView) layout.findViewById( R.id.imgLayout1 ) ;
						CardView imgLayout2 = (CardView) layout.findViewById( R.id.imgLayout2 ) ;
						CardView imgLayout3 = (CardView) layout.findViewById( R.id.imgLayout3 ) ;
						CardView imgLayout4 = (CardView) layout.findViewById( R.id.imgLayout4 ) ;
						ImageView img1 = (ImageView) layout.findViewById( R.id.img1 ) ;
						ImageView img2 = (ImageView) layout.findViewById( R.id.img2 ) ;
						ImageView img3 = (ImageView) layout.findViewById( R.id.img3 ) ;
						ImageView img4 = (ImageView) layout.findViewById( R.id.img4 ) ;
						
						int photoCount =section.photos.size() ;
						// Photo counts never exceed four because loadPhotos starts a new row at
						// four, so each index maps to one card slot.
						for(int i =0 ; i <photoCount ; i ++) {
							PhotoItem p =(PhotoItem) section.photos.get(i) ;
							CardView imgLayout =null ;
							ImageView img =null;
							switch(i) {
								case 0:{ imgLayout = imgLayout1 ; img = img1 ; } break ;
								case 1:{ imgLayout = imgLayout2 ; img = img2 ; } break ;
								case 2:{ imgLayout = imgLayout3 ; img = img3 ; } break ;
								case 3:{ imgLayout = imgLayout4 ; img = img4 ; } break ;
							}
							if(StringUtils.isNotEmpty(p.path)) {
								Glide.with(context)
	                                    .load(new File(p.path))
	                                    .placeholder(R.drawable.transparent_placeholder)
	                                    .override(this.thumbSize, this.thumbSizeCopy)
	                                    .centerCrop()
	                                    .into(img);
							}
							else {
								img.setImageBitmap(null) ;
							}
							imgLayout.setVisibility(View.VISIBLE);
							imgLayout.setOnClickListener(ShowMonthGridActivity.this) ;
							// The tag carries the photo id plus the shown year and month, which
							// onClick reads back to open the detail screen.
							imgLayout.setTag(ShowMonthGridActivity.this.new PhotoTag(p.photoId, mYear, mMonth));
							imgLayout.setFocusable(true) ;
							imgLayout.setClickable(true) ;
						}
						// A recycled row may still show images from an earlier position, so unused
						// slots are cleared and hidden. INVISIBLE keeps the remaining cards at
						// their positions.
						for(int i =photoCount ; i <4 ; i ++) {
							switch(i) {
								case 0:{
									img1.setImageBitmap(null) ;
									imgLayout1.setVisibility(View.INVISIBLE);
								} break ;
								case 1:{
									img2.setImageBitmap(null) ;
									imgLayout2.setVisibility(View.INVISIBLE);
								} break ;
								case 2:{
									img3.setImageBitmap(null) ;
									imgLayout3.setVisibility(View.INVISIBLE);
								} break ;
								case 3:{
									img4.setImageBitmap(null) ;
									imgLayout4.setVisibility(View.INVISIBLE);
								} break ;
							}
						}
					}
					break ;
					case 1: {
						this.dayLabel =(TextView) layout.findViewById( R.id.separatorBar ) ;
						// An empty title comes from a date that failed to parse.
						if(TextUtils.isEmpty(section.title)) {
							this.dayLabel.setText(getString(R.string.ph_album_unknown_date));
						} else {
							this.dayLabel.setText(section.title) ;
						}
					}
					break ;
				}
			}
			return layout;
		}
	}
	
	/**
	 * The constructor formats the date with the date-and-time pattern, and a formatting failure is
	 * only logged. The album and bitmap arguments passed by loadPhotos are "" and null.
	 */
	private class PhotoItem {
		public int photoId ;
		public String path; // 파일전체경로
		public long dateTaken; // 촬영시간
		public String bucketName; // Album name
		public String dateText;
		
		public PhotoItem( int photoId, String album, String path, long dateTaken, Bitmap bmpThumb ) {
			this.photoId =photoId ;
			this.bucketName = album;
			this.path = path;
			this.dateTaken = dateTaken;
			try {
				this.dateText = dateTimeFormat.format(new Date(dateTaken));
			} catch(Exception e) { AppLog.logThrowable( e ); }
		}
	}
	
	private class PhotoTag {
		public int photoId ;
		public int year ;
		public int month ;
		
		public PhotoTag( int photoId, int year, int month ) {
			this.photoId =photoId ;
			this.year =year ;
			this.month =month ;
		}
	}
	
	/** 일자별 구분 아이템 */
	private class DateSection {
		public String title ;
		public ArrayList photos ;
		
		public DateSection(String title) {
			this.title =title ;
			this.photos =new ArrayList() ;
		}
	}
	
	/**
	 * The detail screen receives all values as strings, with the photo id under the "ID" key.
	 */
	private void openMonthDetail(String year, String month, String calendarId) {
		Context ctx = this ;
		Class myClass =ShowMonthDetailFastActivity.class ;
		Intent intent =new Intent(ctx, myClass) ;
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		Bundle bundle =new Bundle() ;
		bundle.putString("Year", year); //$NON-NLS-1$
		bundle.putString("Month", month); //$NON-NLS-1$
		bundle.putString("ID", calendarId);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Only the card views, which are ViewGroups, are registered with this listener and carry a
		// PhotoTag.
		if(v instanceof ViewGroup) {
			PhotoTag tag = (PhotoTag)v.getTag() ;
			if(tag != null) {
				openMonthDetail(String.valueOf(tag.year), String.valueOf(tag.month), String.valueOf(tag.photoId));
			}
		}
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		// Reapplies the app's chosen language after a configuration change.
		FileIntentUtils.applyLanguage(ShowMonthGridActivity.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The load is stopped only when the activity is really closing, not when it merely pauses.
		if(this.isFinishing()) {
			dismissProgress();
			if (mPopulateTask != null) {
				mPopulateTask.stopTask();
			}
		}
	}
	
}
