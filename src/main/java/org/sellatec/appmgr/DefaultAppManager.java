/*
 * Shows the file categories listed in resource arrays, each with the app that currently handles
 * it, and lets the user open a category to see every app that can handle it. From that list the
 * user can start the default-choosing flow, open the current handler's settings screen, or store a
 * chosen app for the category's file extension in a local database. onResume calls loadCategories,
 * whose CategoryLoadTask builds new group and child lists in its own fields; its onPostExecute
 * swaps them into the activity and refreshes the expandable list. A group or child tap switches
 * the flipper to the detail page and calls loadApps. AppLoadTask then builds AppItem rows and sets
 * the button and switch state from the result. currentCategory, currentSubType,
 * currentFileExtension and currentUserModel are shared between the loaders and the click handler,
 * and each load resets or replaces them.
 */
package org.sellatec.appmgr;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SwitchCompat;

import app.defaults.DefaultAppHelper;
import app.defaults.DefaultAppHelpView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import tutorial.TutorialDismissListener;

import org.sellatec.appmgr.db.UserDefineAppModel;
import org.sellatec.appmgr.db.UserDefineAppModelDao;
import org.sellatec.appmgr.db.UserDefineAssociateAppDbController;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;

/**
 * Flipper page 0 is the category list and page 1 is the app list of one category; onResume,
 * onBackPressed and AppLoadTask all branch on that page index.
 */
public class DefaultAppManager extends MyActivity implements View.OnClickListener
{
	/**
	 * CategoryItem rows for the top level, read directly by categoryAdapter;
	 * CategoryLoadTask.onPostExecute replaces the whole list rather than editing it.
	 */
	private ArrayList categoryGroups = new ArrayList();
	/**
	 * Maps a group's typeName to the ArrayList of its child CategoryItems; only groups that have a
	 * sub-array get an entry, and the adapter treats a missing entry as zero children.
	 */
	private Hashtable categoryChildren = new Hashtable();
	/**
	 * UserAssignedApp entries built during the last category load, swapped in together with the
	 * category lists.
	 */
	private ArrayList userDefineModels = new ArrayList();
	/**
	 * AppItem rows of the detail page; both AppDetailAdapter and AppPopupAdapter index into this
	 * same list, so a popup position maps straight to an entry here.
	 */
	private ArrayList appItems = new ArrayList();
	/**
	 * Empty when a group without children was opened, otherwise the child's typeName; it is passed
	 * to the helper together with currentCategory.
	 */
	private String currentSubType = "";
	private TextView titleTextView; // 타이틀 텍스트
	private ViewFlipper viewFlipper; // 카테고리 리스트와 디테일 리스트를 전환하기 위해
	private ExpandableListView categoryListView; // 카테고리별로 나누어진 리스트
	private ListView detailListView; // 같은 카테고리내의 앱 리스트
	private View emptyView; // 데이터가 없을때 사용하는 빈 화면
	private CategoryLoadTask categoryLoadTask;
	private AppLoadTask appLoadTask;
	private CategoryListAdapter categoryAdapter;
	private AppDetailAdapter appDetailAdapter;
	private String categoryListTitle;
	private ProgressDialog waitDialog;
	/**
	 * Group typeName of the detail page; null or empty means no detail page has been loaded, which
	 * makes the set and clear buttons and the onResume reload do nothing.
	 */
	private String currentCategory;
	// 데이터가 없을때 사용하는 문자열
	private String noInstalledAppText;
	private String noDefaultAppText;
	private DefaultAppHelper appResolver;
	private UserDefineAppModelDao userDefineAppDao; // 사용자 지정 앱 DB
	/**
	 * Database row for the current extension as found by the last app load, enabled or not;
	 * switching the manual switch off deletes this row.
	 */
	private UserDefineAppModel currentUserModel;
	/**
	 * Per-instance guard so the hint check runs at most once per activity instance, separate from
	 * the flag kept in preferences.
	 */
	private boolean explainShown; // 설명이 이미 출력되었는지 여부를 체크
	private DefaultAppHelpView helpTutorial;
	private Button defaultSetButton; // 기본으앱 지정 버튼
	private Button clearSetButton; // 기본앱 해제 버튼
	private ImageButton defaultSetHelpButton;
	private ImageButton clearSetHelpButton;
	private ViewGroup topButtonGroup; // 기본앱 지정 버튼과 기본앱 해제 버튼 그룹
	private ViewGroup defaultSetGroup; // 기본앱 지정 버튼과 해당 버튼의 도움말 그룹
	private ViewGroup clearSetGroup; // 기본앱 해제 버튼과 해당 버튼의 도움말 그룹
	private ViewSwitcher buttonViewSwitcher;
	private SwitchCompat manualAssignSwitch; // 사용자가 직접 지정하기를 체크하는 스자치
	/**
	 * Extension reported by the helper for the current category; while empty, turning the manual
	 * switch on opens no picker.
	 */
	private String currentFileExtension = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView adds content, so this line has
		// to stay ahead of it; the feature enables the title-bar spinner the load tasks toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.defaultapp_category_list);
		appResolver = new DefaultAppHelper(this);
		noInstalledAppText = getString(R.string.no_installed_app);
		noDefaultAppText = getString(R.string.no_default_app);
		// Views are looked up before setupLists because setupLists attaches adapters and listeners
		// to them.
		initViews();
		setupLists();
		categoryListTitle = getString(R.string.defapp_category_list);
		setTitleText(categoryListTitle); // 타이틀 텍스트 지정
		viewFlipper.setDisplayedChild(0); // 플리퍼를 0번 즉, 카테로리 리스트로 전환
		// The database controller is a static shared through the application object; it is created
		// and opened only the first time any instance finds it null.
		if (ImageViewerApp.appManagerDb == null)
		{
			ImageViewerApp.appManagerDb = new UserDefineAssociateAppDbController(ImageViewerApp.getInstance());
			ImageViewerApp.appManagerDb.OpenDB();
		}
		userDefineAppDao = new UserDefineAppModelDao(ImageViewerApp.appManagerDb);
	}

	private void initViews()
	{
		// 타이틀 텍스트 찾기
		titleTextView = (TextView)findViewById(R.id.titleTv);
		// 플리퍼 찾기
		viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
		// 확장가능한 카테고리 리스트 찾기
		categoryListView = (ExpandableListView)findViewById(R.id.categoryListView);
		// 각 카테고리내의 앱 디테일 리스트 찾기
		detailListView = (ListView)findViewById(R.id.detListView);
		// 빈화면 찾기(데이터가 없을 때 화면 처리용)
		emptyView = findViewById(R.id.detEmptyView);
		defaultSetButton = (Button)findViewById(R.id.defSetButton);
		defaultSetButton.setOnClickListener(this);
		clearSetButton = (Button)findViewById(R.id.clearSetButton);
		clearSetButton.setOnClickListener(this);
		defaultSetHelpButton = (ImageButton)findViewById(R.id.defSetHelpBtn);
		defaultSetHelpButton.setOnClickListener(this);
		clearSetHelpButton = (ImageButton)findViewById(R.id.clearHelpBtn);
		clearSetHelpButton.setOnClickListener(this);
		topButtonGroup = (ViewGroup)findViewById(R.id.topButtonGroup);
		defaultSetGroup = (ViewGroup)findViewById(R.id.defSetViewGrp);
		clearSetGroup = (ViewGroup)findViewById(R.id.clearSetViewGrp);
		buttonViewSwitcher = (ViewSwitcher)findViewById(R.id.buttonViewSwitch);
		manualAssignSwitch = (SwitchCompat)findViewById(R.id.manualAssignSwitch);
		// 사용자가 직접 설정하기 스위치에 클릭 이벤트 처리 핸들러 설정함
		manualAssignSwitch.setOnClickListener(this);
	}

	/**
	 * Only dismisses the dialog; the reference is kept and is overwritten by the next
	 * showWaitDialog call.
	 */
	private void dismissWaitDialog()
	{
		if (waitDialog != null)
		{
			waitDialog.dismiss();
		}
	}

	private void setupLists()
	{
		categoryAdapter = new CategoryListAdapter(this);
		categoryListView.setDrawSelectorOnTop(true);
		categoryListView.setAdapter(categoryAdapter);
		// A group with children returns false so the list expands it as usual; a group without
		// children opens its app list instead.
		categoryListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			// 그룹이 클릭되면
			@Override
			public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id)
			{
				int childrenCount = categoryAdapter.getChildrenCount(groupPosition);
				if (childrenCount == 0)
				{
					final CategoryItem group = (CategoryItem)categoryAdapter.getGroup(groupPosition);
					if (group != null)
					{
						// 대분류가 하위 리스트가 없다면 해당 대분류앱 리스트로 화면 전환 및 리스트 로딩
						categoryListView.postDelayed(new Runnable() {
							public void run()
							{
								if (isFinishing() == false)
								{
									// Controls stay hidden until AppLoadTask.onPostExecute decides
									// from the number of apps found whether to show them.
									topButtonGroup.setVisibility(View.GONE);
									buttonViewSwitcher.setVisibility(View.GONE);
									manualAssignSwitch.setVisibility(View.GONE);
									viewFlipper.setDisplayedChild(1);
									// An empty subType loads the apps for the whole group.
									loadApps(group.typeName, "");
								}
							}
						}, 400);
					}
					// Returning true consumes the click so the list does not try to expand a group
					// that has no children.
					return true;
				}
				else
				{
					return false;
				}
			}
		});
		categoryListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			// 각 대분류의 하위 카테고리가 선택되었을 때
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id)
			{
				final CategoryItem group = (CategoryItem)categoryAdapter.getGroup(groupPosition);
				final CategoryItem child = (CategoryItem)categoryAdapter.getChild(groupPosition, childPosition);
				// getGroup and getChild return null for positions out of range or for a group with
				// no children list; the click is then left to the list.
				if (group == null || child == null)
				{
					return false;
				}
				categoryListView.postDelayed(new Runnable() {
					public void run()
					{
						if (isFinishing() == false)
						{
							topButtonGroup.setVisibility(View.GONE);
							buttonViewSwitcher.setVisibility(View.GONE);
							manualAssignSwitch.setVisibility(View.GONE);
							viewFlipper.setDisplayedChild(1);
							loadApps(group.typeName, child.typeName);
						}
					}
				}, 400);
				return true;
			}
		});
		appDetailAdapter = new AppDetailAdapter(this);
		detailListView.setAdapter(appDetailAdapter);
		detailListView.setDrawSelectorOnTop(true);
		// Row taps do nothing; defaults are changed only through the buttons and the manual
		// switch.
		detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
			}
		});
	}

	/**
	 * Stops any previous category task before starting a new one; a stopped task has stopRequested
	 * set, so its onPostExecute leaves the shown lists untouched.
	 */
	private synchronized void loadCategories(boolean showWaitCursor)
	{
		// 실행 중인 데이터 로딩 작업이 있다면 중지함.
		if (categoryLoadTask != null)
		{
			categoryLoadTask.stopTask();
		}
		// 카테고리 데이터 로딩 작업 사작
		categoryLoadTask = new CategoryLoadTask(showWaitCursor);
		// doInBackground ignores its parameters, so a single null Void is passed.
		categoryLoadTask.startTask(new Void[] {
				null
		});
	}

	/**
	 * Resets the page state before the new task starts, so the switch handler cannot use an
	 * extension or model left over from the previous page while the new load runs.
	 */
	private synchronized void loadApps(String category, String subType)
	{
		currentCategory = category;
		currentSubType = subType;
		currentUserModel = null;
		currentFileExtension = "";
		// 실행 중인 데이터 로딩 작업이 있다면 중지함.
		if (appLoadTask != null)
		{
			appLoadTask.stopTask();
		}
		appLoadTask = new AppLoadTask();
		// The order must stay category then subType, as loadAppsInBackground reads param[0] and
		// param[1].
		appLoadTask.startTask(new String[] {
				category, subType
		});
	}

	private void setTitleText(String text)
	{
		titleTextView.setText(text);
	}

	/**
	 * Shows the manual-assign explanation once per instance and only while the preference flag is
	 * false; the flag is written only when the box is checked on OK, so leaving it unchecked lets
	 * the dialog appear again in a later instance.
	 */
	private void showManualAssignHint()
	{
		if (explainShown)
		{
			return;
		}
		explainShown = true;
		SharedPreferences pref = getSharedPreferences("defaultapp_pref", MODE_PRIVATE);
		boolean didShowManualAssign = pref.getBoolean("did_show_manual_assign", false);
		if (!didShowManualAssign)
		{
			String title = getString(R.string.notice_caption);
			String msg = getString(R.string.defapp_manual_assign_explain);
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated with no parent because the dialog becomes its container.
			View viewDlg = inflater.inflate(R.layout.defaultapp_category_switch_explain, null, false);
			TextView explainTextView = (TextView)viewDlg.findViewById(R.id.manualAssignExplainTv);
			final CheckBox checkBox = (CheckBox)viewDlg.findViewById(R.id.noMoreSeeCB);
			explainTextView.setText(msg);
			new RoundCornerAlertDialogBuilder(this).setTitle(title).setView(viewDlg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					if (checkBox.isChecked())
					{
						SharedPreferences pref = getSharedPreferences("defaultapp_pref", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("did_show_manual_assign", true);
						editor.apply();
					}
				}
			}).show();
		}
	}

	/**
	 * Cancelling the dialog with back stops whichever load tasks exist; tapping outside does not
	 * cancel it.
	 */
	private void showWaitDialog()
	{
		waitDialog = ProgressDialogs.showProgressDialog(DefaultAppManager.this, "", getString(R.string.msg_wait_a_moment));
		waitDialog.setMessage(getString(R.string.msg_wait_a_moment));
		waitDialog.setIndeterminate(true);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setCancelable(true);
		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				if (isFinishing())
				{
					return;
				}
				if (categoryLoadTask != null)
				{
					categoryLoadTask.stopTask();
				}
				if (appLoadTask != null)
				{
					appLoadTask.stopTask();
				}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// On the detail page, back stops the app load, returns to the category list and reloads it
		// without the wait dialog, so a default changed meanwhile shows up in the list.
		if (viewFlipper.getDisplayedChild() != 0)
		{
			if (appLoadTask != null)
			{
				appLoadTask.stopTask();
			}
			setTitleText(categoryListTitle);
			viewFlipper.setDisplayedChild(0);
			loadCategories(false);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Views are told apart by reference, because the activity is the click listener for both
		// buttons, both help buttons and the switch.
		if (defaultSetButton == v)
		{
			if (currentCategory != null && currentCategory.length() > 0)
			{
				// Starts the intent the helper builds for the current category and sub-category.
				Intent intent = appResolver.createIntent(this, currentCategory, currentSubType);
				startActivity(intent);
			}
		}
		else if (clearSetButton == v)
		{
			if (currentCategory != null && currentCategory.length() > 0)
			{
				String packageName = "";
				// Opens the settings screen the helper builds for the package of the app that
				// currently resolves the category; if nothing resolves, the click does nothing,
				// and an exception from starting the screen is logged.
				ResolveInfo resolveInfo = appResolver.resolveActivity(this, currentCategory, currentSubType);
				if (resolveInfo != null)
				{
					packageName = resolveInfo.activityInfo.applicationInfo.packageName;
					if (packageName != null && packageName.length() > 0)
					{
						try
						{
							Intent intent = appResolver.createAppSettingsIntent(packageName);
							startActivity(intent);
						}
						catch (Exception e)
						{
							AppLog.logThrowable(e);
						}
					}
				}
			}
		}
		else if (defaultSetHelpButton == v)
		{
			// An open help overlay is dismissed first, so only one is shown at a time.
			if (helpTutorial != null)
			{
				helpTutorial.dismiss();
			}
			helpTutorial = new DefaultAppHelpView(this);
			helpTutorial.setBackgroundImage(R.drawable.defapp_help_setdefault);
			helpTutorial.setDismissListener(new TutorialDismissListener() {
				public void onDismiss()
				{
				}
			});
			helpTutorial.onViewClicked(defaultSetHelpButton);
		}
		else if (clearSetHelpButton == v)
		{
			if (helpTutorial != null)
			{
				helpTutorial.dismiss();
			}
			helpTutorial = new DefaultAppHelpView(this);
			helpTutorial.setBackgroundImage(R.drawable.defapp_help_clear);
			helpTutorial.setDismissListener(new TutorialDismissListener() {
				public void onDismiss()
				{
				}
			});
			helpTutorial.onViewClicked(clearSetHelpButton);
		}
		else if (manualAssignSwitch == v)
		{
			// A CompoundButton toggles before its click listener runs, so isChecked already holds
			// the new state here.
			if (manualAssignSwitch.isChecked())
			{
				// Without an extension or any listed app no picker opens; the next app load sets
				// the switch again from the database.
				if (StringUtils.isNotEmpty(currentFileExtension) && appItems != null && appItems.size() > 0)
				{
					String title;
					// The dialog title is the sub-category if there is one, else the category.
					if (StringUtils.isNotEmpty(currentSubType))
					{
						title = currentSubType;
					}
					else
					{
						title = currentCategory;
					}
					final AppPopupAdapter adapter = new AppPopupAdapter(DefaultAppManager.this);
					new RoundCornerAlertDialogBuilder(DefaultAppManager.this).setTitle(title)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which)
						{
							// The bounds check guards against appItems having been replaced while
							// the dialog was open.
							if (which >= 0 && which < appItems.size())
							{
								AppItem item = (AppItem)appItems.get(which);
								// Stores the picked component as an enabled assignment keyed by
								// the current extension, stamped with the current time in
								// milliseconds, then reloads so the new default mark appears.
								UserDefineAppModel model = new UserDefineAppModel(true, item.packageName, item.className, currentFileExtension, "", System.currentTimeMillis());
								userDefineAppDao.Insert(model);
								loadApps(currentCategory, currentSubType);
							}
						}
					}).show();
				}
			}
			else
			{
				// Turning the switch off deletes the stored assignment and reloads, so the default
				// mark falls back to the system-resolved app.
				if (currentUserModel != null)
				{
					userDefineAppDao.Delete(currentUserModel);
					currentUserModel = null;
					if (currentCategory != null && currentCategory.length() > 0)
					{
						loadApps(currentCategory, currentSubType);
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Also runs on first start, so the first category load, with its wait dialog, starts here
		// rather than in onCreate.
		if (viewFlipper.getDisplayedChild() == 0)
		{
			loadCategories(true);
		}
		else
		{
			if (currentCategory != null && currentCategory.length() > 0)
			{
				loadApps(currentCategory, currentSubType);
			}
		}
	}

	/**
	 * Nothing is saved, and onCreate always shows page 0, so a recreated activity starts again on
	 * the category list.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Stopped tasks keep stopRequested set, so an onPostExecute that still runs will not
			// write lists into the activity.
			if (categoryLoadTask != null)
			{
				categoryLoadTask.stopTask();
			}
			if (appLoadTask != null)
			{
				appLoadTask.stopTask();
			}
			for (int i = 0; i < categoryGroups.size(); i++)
			{
				CategoryItem group = (CategoryItem)categoryGroups.get(i);
				if (group.appIcon != null)
				{
					group.appIcon = null;
				}
				if (group.typeIcon != null)
				{
					group.typeIcon = null;
				}
			}
			categoryGroups.clear();
			categoryChildren.clear();
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
		}
		super.onDestroy();
	}

	/**
	 * Row model for both groups and children; the category loader fills typeName, appName and
	 * appIcon.
	 */
	class CategoryItem
	{
		public Bitmap typeIcon = null;
		public String typeName = "";
		public String appName = "";
		public Bitmap appIcon = null;
		public boolean defaultFlag = false;
	}

	class CategoryViewHolder
	{
		public ImageView typeIconView;
		public TextView typeNameView;
		public ImageView appIconView;
		public TextView appNameView;
		public ImageView groupIndicatorView;
	}

	class DetailViewHolder
	{
		public ImageView iconView;
		public TextView nameView;
		public ImageView checkIconView;
		public TextView defaultView;
	}

	class PopupViewHolder
	{
		public ImageView iconView;
		public TextView nameView;
	}

	/**
	 * One app that can handle the opened category; isDefault decides whether the row shows the
	 * check icon and default label.
	 */
	class AppItem
	{
		public Bitmap icon;
		public String label;
		public String packageName;
		public String className;
		public boolean isDefault;
	}

	/**
	 * Reads the activity's categoryGroups and categoryChildren directly, so new data appears only
	 * after those fields are replaced and notifyDataSetChanged is called.
	 */
	class CategoryListAdapter extends CustomBaseExpandableListAdapter implements View.OnClickListener
	{
		private LayoutInflater inflater;
		private Context context;
		private final int indentSmall;
		private final int indentMedium;
		private final int indentLarge;

		public CategoryListAdapter(Context context)
		{
			this.context = context;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Left padding is 10 dp for group rows and 50 dp for child rows, converted to pixels
			// once here.
			indentSmall = (int)DensityUtil.dpToPx(DefaultAppManager.this, 10);
			indentMedium = (int)DensityUtil.dpToPx(DefaultAppManager.this, 40);
			indentLarge = (int)DensityUtil.dpToPx(DefaultAppManager.this, 50);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			if (groupPosition < 0 || groupPosition >= categoryGroups.size())
			{
				return null;
			}
			CategoryItem group = (CategoryItem)categoryGroups.get(groupPosition);
			ArrayList children = (ArrayList)categoryChildren.get(group.typeName);
			if (children == null)
			{
				return null;
			}
			// A position past the end of the child list returns null instead of throwing.
			if (childPosition < children.size())
			{
				return children.get(childPosition);
			}
			else
			{
				return null;
			}
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			CategoryViewHolder viewHolder = null;
			View view = null;
			if (convertView == null)
			{
				viewHolder = new CategoryViewHolder();
				view = inflater.inflate(R.layout.defaultapp_category_item, null);
				viewHolder.typeIconView = (ImageView)view.findViewById(R.id.fileTypeIconIv);
				viewHolder.typeNameView = (TextView)view.findViewById(R.id.fileTypeTv);
				viewHolder.appIconView = (ImageView)view.findViewById(R.id.appIconIv);
				viewHolder.appNameView = (TextView)view.findViewById(R.id.appName);
				viewHolder.groupIndicatorView = (ImageView)view.findViewById(R.id.groupIndicatorIv);
				// Child rows never show the group arrow, and their indent is set once when the row
				// is inflated.
				viewHolder.groupIndicatorView.setVisibility(View.GONE);
				view.setPadding(indentLarge, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
				view.setTag(viewHolder);
			}
			else
			{
				view = convertView;
				viewHolder = (CategoryViewHolder)view.getTag();
			}
			CategoryItem child = (CategoryItem)getChild(groupPosition, childPosition);
			if (child != null)
			{
				viewHolder.typeIconView.setImageBitmap(child.typeIcon);
				viewHolder.typeNameView.setText(child.typeName);
				viewHolder.appIconView.setImageBitmap(child.appIcon);
				viewHolder.appNameView.setText(child.appName);
			}
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			if (groupPosition < 0 || groupPosition >= categoryGroups.size())
			{
				return 0;
			}
			CategoryItem group = (CategoryItem)categoryGroups.get(groupPosition);
			ArrayList children = (ArrayList)categoryChildren.get(group.typeName);
			if (children != null)
			{
				return children.size();
			}
			else
			{
				return 0;
			}
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			if (groupPosition >= 0 && groupPosition < categoryGroups.size())
			{
				return categoryGroups.get(groupPosition);
			}
			else
			{
				return null;
			}
		}

		@Override
		public int getGroupCount()
		{
			return categoryGroups.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			CategoryViewHolder viewHolder = null;
			View view = null;
			if (convertView == null)
			{
				viewHolder = new CategoryViewHolder();
				view = inflater.inflate(R.layout.defaultapp_category_item, null);
				viewHolder.typeIconView = (ImageView)view.findViewById(R.id.fileTypeIconIv);
				viewHolder.typeNameView = (TextView)view.findViewById(R.id.fileTypeTv);
				viewHolder.appIconView = (ImageView)view.findViewById(R.id.appIconIv);
				viewHolder.appNameView = (TextView)view.findViewById(R.id.appName);
				viewHolder.groupIndicatorView = (ImageView)view.findViewById(R.id.groupIndicatorIv);
				view.setTag(viewHolder);
			}
			else
			{
				view = convertView;
				viewHolder = (CategoryViewHolder)view.getTag();
			}
			CategoryItem item = (CategoryItem)getGroup(groupPosition);
			if (item != null)
			{
				viewHolder.typeIconView.setImageBitmap(item.typeIcon);
				viewHolder.typeNameView.setText(item.typeName);
				viewHolder.appIconView.setImageBitmap(item.appIcon);
				viewHolder.appNameView.setText(item.appName);
				// Groups with children show a down or right arrow for expanded or collapsed; leaf
				// groups use INVISIBLE so the arrow's space stays and the text lines up with the
				// other groups.
				if (getChildrenCount(groupPosition) > 0)
				{
					if (isExpanded)
					{
						viewHolder.groupIndicatorView.setImageResource(R.drawable.group_arrow_down);
					}
					else
					{
						viewHolder.groupIndicatorView.setImageResource(R.drawable.group_arrow_right);
					}
					viewHolder.groupIndicatorView.setVisibility(View.VISIBLE);
					view.setPadding(indentSmall, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
				}
				else
				{
					viewHolder.groupIndicatorView.setVisibility(View.INVISIBLE);
					view.setPadding(indentSmall, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
				}
			}
			return view;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		@Override
		public void onClick(View v)
		{
		}
	}

	class AppDetailAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater;

		public AppDetailAdapter(Context context)
		{
			this.context = context;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return appItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			if (position < 0 || position >= appItems.size())
			{
				return null;
			}
			return appItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			DetailViewHolder viewHolder = null;
			View view = null;
			if (convertView == null)
			{
				viewHolder = new DetailViewHolder();
				view = inflater.inflate(R.layout.defaultapp_category_detail, null);
				viewHolder.iconView = (ImageView)view.findViewById(R.id.appIconIv);
				viewHolder.nameView = (TextView)view.findViewById(R.id.appNameTv);
				viewHolder.checkIconView = (ImageView)view.findViewById(R.id.checkIconIv);
				viewHolder.defaultView = (TextView)view.findViewById(R.id.defaultTv);
				view.setTag(viewHolder);
			}
			else
			{
				view = convertView;
				viewHolder = (DetailViewHolder)view.getTag();
			}
			AppItem item = (AppItem)getItem(position);
			if (item != null)
			{
				viewHolder.iconView.setImageBitmap(item.icon);
				viewHolder.nameView.setText(item.label);
				// The default row shows the check icon and default label; other rows keep the
				// check icon's space (INVISIBLE) but drop the label (GONE).
				if (item.isDefault)
				{
					viewHolder.checkIconView.setVisibility(View.VISIBLE);
					viewHolder.defaultView.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.checkIconView.setVisibility(View.INVISIBLE);
					viewHolder.defaultView.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}

	/**
	 * Shows the same appItems in the manual-assign picker, with icon and label only.
	 */
	class AppPopupAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater;

		public AppPopupAdapter(Context context)
		{
			this.context = context;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return appItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			if (position < 0 || position >= appItems.size())
			{
				return null;
			}
			return appItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PopupViewHolder viewHolder = null;
			View view = null;
			if (convertView == null)
			{
				viewHolder = new PopupViewHolder();
				view = inflater.inflate(R.layout.defaultapp_category_detail_popup, null);
				viewHolder.iconView = (ImageView)view.findViewById(R.id.appIconIv);
				viewHolder.nameView = (TextView)view.findViewById(R.id.appNameTv);
				view.setTag(viewHolder);
			}
			else
			{
				view = convertView;
				viewHolder = (PopupViewHolder)view.getTag();
			}
			AppItem item = (AppItem)getItem(position);
			if (item != null)
			{
				viewHolder.iconView.setImageBitmap(item.icon);
				viewHolder.nameView.setText(item.label);
			}
			return view;
		}
	}

	/**
	 * Loads the label and icon of a stored component through PackageManager when built; if the
	 * component is not installed, getActivityInfo throws, the exception is logged, and label and
	 * icon stay null.
	 */
	class UserAssignedApp
	{
		UserDefineAppModel model;
		String label;
		Bitmap icon;

		public UserAssignedApp(UserDefineAppModel model)
		{
			this.model = model;
			ComponentName componentName = new ComponentName(model.packageName, model.className);
			try
			{
				ActivityInfo activityInfo = getPackageManager().getActivityInfo(componentName, 0);
				label = activityInfo.applicationInfo.loadLabel(getPackageManager()).toString();
				Drawable d = activityInfo.loadIcon(getPackageManager());
				BitmapDrawable bd = null;
				if (d instanceof BitmapDrawable)
				{
					bd = (BitmapDrawable)d;
				}
				// BitmapDrawable이 아닌 아이콘은 비트맵에 직접 그려서 변환함
				if (bd == null)
				{
					// Drawables that are not bitmaps are drawn into an ARGB_8888 bitmap of their
					// intrinsic size; a non-positive intrinsic size makes createBitmap throw,
					// which the Exception catch logs.
					Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					d.draw(canvas);
					bd = new BitmapDrawable(bitmap);
				}
				icon = bd.getBitmap();
				if (icon != null)
				{
					// Scaled with BitmapUtils.scaleBitmap using 70, the same value applied to
					// every icon in this activity.
					icon = BitmapUtils.scaleBitmap(icon, 70);
				}
			}
			catch (Exception e)
			{
				AppLog.logThrowable(e);
			}
			catch (OutOfMemoryError e)
			{
				AppLog.logThrowable(e);
			}
		}
	}

	/**
	 * Builds the category lists in its own fields during doInBackground and hands them to the
	 * activity only in onPostExecute, so the shown list never holds a half-built state.
	 */
	class CategoryLoadTask extends CommonTask<Void, Void, Void>
	{
		/**
		 * Set by stopTask; checked at the start and end of doInBackground and again in
		 * onPostExecute.
		 */
		private boolean stopRequested = false;
		private boolean showProgress;
		/**
		 * Shadows the activity's field of the same name, which is why onPostExecute reaches the
		 * outer one through DefaultAppManager.this.
		 */
		private ArrayList categoryGroups;
		private Hashtable childrenMap = new Hashtable();
		private ArrayList userModels = new ArrayList();

		public CategoryLoadTask(boolean showProgress)
		{
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Title-bar spinner enabled by the window feature requested in onCreate; onPostExecute
			// and onCancelled turn it off.
			setProgressBarIndeterminateVisibility(true);
			if (showProgress)
			{
				showWaitDialog();
			}
		}

		/**
		 * 작업이 취소된 경우
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			setProgressBarIndeterminateVisibility(false);
		}

		/**
		 * 작업 중지 요청
		 */
		public void stopTask()
		{
			// The flag also covers work already past a cancel point, because onPostExecute checks
			// it before applying anything.
			stopRequested = true;
			cancel(true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if (stopRequested)
			{
				cancel(true);
				return null;
			}
			// All stored assignments are loaded first so fillCategoryItem can match each category
			// by extension.
			List<UserDefineAppModel> models = userDefineAppDao.GetList();
			if (models != null)
			{
				for (UserDefineAppModel model : models)
				{
					UserAssignedApp assignedApp = new UserAssignedApp(model);
					userModels.add(assignedApp);
				}
			}
			categoryGroups = new ArrayList();
			childrenMap = new Hashtable();
			// Groups follow the order of the categories array; only entries named Audio or Video,
			// ignoring case, get children from their own arrays.
			String[] temp = DefaultAppManager.this.getResources().getStringArray(R.array.categories);
			for (int i = 0; i < temp.length; i++)
			{
				CategoryItem item = new CategoryItem();
				item.typeName = temp[i];
				// A group is resolved with an empty subType.
				fillCategoryItem(item, item.typeName, "", userModels);
				String[] childrenString = null;
				if (item.typeName.equalsIgnoreCase("Audio"))
				{
					childrenString = DefaultAppManager.this.getResources().getStringArray(R.array.audio_categories);
				}
				else if (item.typeName.equalsIgnoreCase("Video"))
				{
					childrenString = DefaultAppManager.this.getResources().getStringArray(R.array.video_categories);
				}
				if (childrenString != null && childrenString.length > 0)
				{
					ArrayList children = new ArrayList();
					for (int j = 0; j < childrenString.length; j++)
					{
						CategoryItem cItem = new CategoryItem();
						cItem.typeName = childrenString[j];
						// A child is resolved with its group's name as category and its own name
						// as subType.
						fillCategoryItem(cItem, item.typeName, cItem.typeName, userModels);
						children.add(cItem);
					}
					childrenMap.put(item.typeName, children);
				}
				categoryGroups.add(item);
			}
			// A stop that arrives during the loop still leads to the result being discarded by
			// onPostExecute.
			if (stopRequested)
			{
				cancel(true);
			}
			return null;
		}

		/**
		 * Fills appName and appIcon from three outcomes: no resolving activity gives the
		 * no-installed text; a match in the framework package "android" with no stored assignment
		 * gives the no-default text; otherwise a stored assignment for the extension wins over the
		 * resolved app.
		 */
		private void fillCategoryItem(CategoryItem item, String category, String subType, ArrayList userModels)
		{
			StringBuilder fileExtBuilder = new StringBuilder();
			// The helper appends the category's extension to the builder while resolving; the
			// extension may stay empty.
			ResolveInfo resolveInfo = appResolver.resolveActivityWithPath(DefaultAppManager.this ,category, subType, fileExtBuilder);
			String fileExt = fileExtBuilder.toString();
			if (resolveInfo == null)
			{
				item.appName = noInstalledAppText;
			}
			else
			{
				UserAssignedApp assignedApp = null;
				// With an empty extension no stored assignment is matched; otherwise the first
				// UserAssignedApp whose model has an equal extension is used.
				if (fileExt.length() > 0)
				{
					for (Iterator iterator = userModels.iterator(); iterator.hasNext(); )
					{
						UserAssignedApp app = (UserAssignedApp)iterator.next();
						if (app.model != null && fileExt.equals(app.model.fileExtension))
						{
							assignedApp = app;
							break;
						}
					}
				}
				String appName = appResolver.getAppLabel(resolveInfo);
				if ("android".equals(resolveInfo.activityInfo.packageName) && assignedApp == null)
				{
					item.appName = noDefaultAppText;
				}
				else
				{
					if (assignedApp != null)
					{
						// Takes label and icon from the assignment; both can be null if loading
						// them failed in UserAssignedApp.
						item.appName = assignedApp.label;
						item.appIcon = assignedApp.icon;
					}
					else
					{
						item.appName = appName;
						BitmapDrawable bd = (BitmapDrawable)appResolver.getResolveIcon(resolveInfo);
						if (bd != null)
						{
							Bitmap bm = null;
							bm = bd.getBitmap();
							item.appIcon = bm;
							try
							{
								// appIcon already holds the unscaled bitmap, so a failed scale
								// leaves that bitmap in place.
								item.appIcon = BitmapUtils.scaleBitmap(item.appIcon, 70);
							}
							catch (Exception e)
							{
								AppLog.logThrowable(e);
							}
							catch (OutOfMemoryError e)
							{
								AppLog.logThrowable(e);
							}
						}
						else
						{
							item.appIcon = null;
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Returns before hiding the spinner or dialog when the activity is finishing.
			if (isFinishing())
			{
				return;
			}
			setProgressBarIndeterminateVisibility(false);
			if (showProgress)
			{
				dismissWaitDialog();
			}
			// Results are applied only if the task was neither stopped nor cancelled; the old
			// lists are cleared before the new ones from this task replace them.
			if (!stopRequested && !isCancelled())
			{
				if (DefaultAppManager.this.categoryGroups != null)
				{
					DefaultAppManager.this.categoryGroups.clear();
				}
				DefaultAppManager.this.categoryGroups = this.categoryGroups;
				if (categoryChildren != null)
				{
					categoryChildren.clear();
				}
				categoryChildren = this.childrenMap;
				if (userDefineModels != null)
				{
					userDefineModels.clear();
				}
				userDefineModels = this.userModels;
				categoryAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Lists every app able to open the chosen category, marks one as default and keeps the stored
	 * assignment it found; onPostExecute turns that into the detail page state.
	 */
	class AppLoadTask extends CommonTask<String, Void, Void>
	{
		private boolean stopRequested = false;
		/**
		 * True once a listed app matches the package the system resolves; onPostExecute uses it to
		 * pick the ViewSwitcher child.
		 */
		private boolean defaultFound = false;
		private String category;
		private String subType;
		private ArrayList resultItems;
		/**
		 * Database row for the extension, kept even when disabled, so the switch can show its
		 * state and delete it.
		 */
		private UserDefineAppModel matchedModel;
		private String fileExtension;

		/**
		 * 데이터 로딩 작업
		 */
		protected Void loadAppsInBackground(java.lang.String... param)
		{
			if (stopRequested)
			{
				cancel(true);
				return null;
			}
			// A missing or empty category cancels the task without loading.
			if (param == null || param[0] == null || param[0].length() == 0)
			{
				cancel(true);
				return null;
			}
			this.category = param[0];
			this.subType = param[1];
			resultItems = new ArrayList();
			// Loading happens only while the detail page is showing; otherwise resultItems stays
			// empty.
			if (viewFlipper.getDisplayedChild() == 1 && StringUtils.isNotEmpty(category)) {
				List<ResolveInfo> matchedActivities = appResolver.queryActivities(DefaultAppManager.this, category, subType);
				StringBuilder fileExtensionBuilder = new StringBuilder();
				String packageNameFromSystem;
				try {
					// If nothing resolves, the null ResolveInfo throws, the exception is logged
					// and the system package is treated as empty.
					ResolveInfo resolveInfo = appResolver.resolveActivityWithPath(DefaultAppManager.this, category, subType, fileExtensionBuilder);
					packageNameFromSystem = resolveInfo.activityInfo.applicationInfo.packageName;
				} catch (Exception e) {
					AppLog.logThrowable(e);
					packageNameFromSystem = "";
				}
				fileExtension = fileExtensionBuilder.toString();
				String packageNameFromUser = "";
				if (StringUtils.isNotEmpty(fileExtension)) {
					// Only an enabled stored model supplies a user package; a disabled one is
					// still kept in matchedModel.
					UserDefineAppModel model = userDefineAppDao.Get(fileExtension);
					matchedModel = model;
					if (model != null && model.enable == true) {
						packageNameFromUser = model.packageName;
					}
				}
				// 사용자가 지정한 앱이 설치된 앱 목록에 있는지 확인
				boolean isUserAssigned = false;
				try {
					if (StringUtils.isNotEmpty(packageNameFromUser)) {
						for (Iterator iterator = matchedActivities.iterator(); iterator.hasNext(); ) {
							String packageName = ((ResolveInfo) iterator.next()).activityInfo.applicationInfo.packageName;
							if (StringUtils.isNotEmpty(packageNameFromUser) && packageNameFromUser.equals(packageName)) {
								isUserAssigned = true;
								break;
							}
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				final String categoryLowercase = category.toLowerCase();

				for (int i = 0; i < matchedActivities.size(); i++) {
					ResolveInfo resolveInfo = matchedActivities.get(i);
					if (resolveInfo != null) {
						AppItem appItem = new AppItem();
						String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
						String className = resolveInfo.activityInfo.name;
						String label = appResolver.getAppLabel(resolveInfo);
						// Apps whose package starts with "org.dalvero.zipperplus" are left out
						// unless the lower-cased category contains "text file"; for example "Text
						// File" keeps them and "Image" drops them.
						boolean includeApp =
								categoryLowercase.contains("text file")
										|| !packageName.startsWith("org.dalvero.zipperplus");
						if (!includeApp) {
							continue;
						}
						// With a user choice, only the user's package is marked default, while
						// defaultFound still records whether the system's package is listed; e.g.,
						// user B and system A gives B checked, A unchecked and defaultFound true.
						if (isUserAssigned) {
							if (packageNameFromUser.equals(packageName)) {
								appItem.isDefault = true;
							} else {
								appItem.isDefault = false;
							}
							if (defaultFound == false && StringUtils.isNotEmpty(packageNameFromSystem)) {
								if (packageNameFromSystem.equals(packageName)) {
									defaultFound = true;
								}
							}
						} else if (defaultFound == false && StringUtils.isNotEmpty(packageNameFromSystem)) {
							if (packageNameFromSystem.equals(packageName)) {
								appItem.isDefault = true;
								defaultFound = true;
							} else {
								appItem.isDefault = false;
							}
						}
						appItem.packageName = packageName;
						appItem.label = label;
						appItem.className = className;
						BitmapDrawable bd = (BitmapDrawable) appResolver.getResolveIcon(resolveInfo);
						if (bd != null) {
							Bitmap bm = null;
							bm = bd.getBitmap();
							appItem.icon = bm;
							try {
								// As in the category loader, the unscaled bitmap stays if scaling
								// fails.
								appItem.icon = BitmapUtils.scaleBitmap(appItem.icon, 70);
							} catch (Exception e) {
								AppLog.logThrowable(e);
							} catch (OutOfMemoryError e) {
								AppLog.logThrowable(e);
							}
						} else {
							appItem.icon = null;
						}
						resultItems.add(appItem);
					}
				}
			}
			if (stopRequested)
			{
				cancel(true);
			}
			return null;
		}

		@Override
		protected Void doInBackground(String... param)
		{
			// Delegates so the loading logic keeps its own method name.
			return loadAppsInBackground(param);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
		}

		/**
		 * 작업이 취소된 경우
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			setProgressBarIndeterminateVisibility(false);
		}

		/**
		 * 작업 중지 요청
		 */
		public void stopTask()
		{
			stopRequested = true;
			cancel(true);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (isFinishing())
			{
				return;
			}
			setProgressBarIndeterminateVisibility(false);
			// Results are applied only if the task was neither stopped nor cancelled.
			if (!stopRequested && !isCancelled())
			{
				if (StringUtils.isNotEmpty(subType))
				{
					setTitleText(subType);
				}
				else
				{
					setTitleText(category);
				}
				appItems = resultItems;
				appDetailAdapter.notifyDataSetChanged();
				// The switch handler reads this extension when the user turns manual assignment
				// on.
				currentFileExtension = fileExtension;
				// With one app or none there is nothing to choose, so all set, clear and manual
				// controls stay hidden.
				if (appItems.size() <= 1)
				{
					topButtonGroup.setVisibility(View.GONE);
					buttonViewSwitcher.setVisibility(View.GONE);
					manualAssignSwitch.setVisibility(View.GONE);
				}
				else
				{
					topButtonGroup.setVisibility(View.VISIBLE);
					buttonViewSwitcher.setVisibility(View.VISIBLE);
					// ViewSwitcher child 1 is shown when the system default app is in the list,
					// child 0 otherwise.
					if (defaultFound)
					{
						buttonViewSwitcher.setDisplayedChild(1);
					}
					else
					{
						buttonViewSwitcher.setDisplayedChild(0);
					}
					// The manual switch appears only on sub-category pages; its checked state
					// mirrors whether the stored model is enabled.
					if (StringUtils.isNotEmpty(subType))
					{
						manualAssignSwitch.setVisibility(View.VISIBLE);
						if (matchedModel != null && matchedModel.enable)
						{
							manualAssignSwitch.setChecked(true);
						}
						else
						{
							manualAssignSwitch.setChecked(false);
						}
						currentUserModel = matchedModel;
						// The hint appears only on sub-category pages with more than one app.
						showManualAssignHint();
					}
					else
					{
						manualAssignSwitch.setVisibility(View.GONE);
						currentUserModel = null;
					}
				}
				// With no apps the empty view replaces the list.
				if (appItems.size() > 0)
				{
					detailListView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
				else
				{
					detailListView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
