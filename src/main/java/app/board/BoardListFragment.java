/*
 * Shows a paged list of board posts fetched as JSON, with pull-to-refresh, loading of further
 * pages while scrolling, and a write button that first requires agreeing to the service terms.
 * Each load runs in a ListLoadTask started through loadPage, which stops the previous task first,
 * so a stopped task never adds its items. The task, the scroll listener and onRefresh share
 * lastLoadedPage and maxItemCount, which onRefresh and onDestroyView reset. Page 1 holds notices
 * followed by posts and replaces the list, while later pages are appended through TalkAdapter.
 */
package app.board;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.level.TemplateFiller;
import app.settings.AppPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.minecraft.MineCraftGameTalkServiceTermsActivity;
import org.test.flashtest.minecraft.MineCraftGameTalkWriteActivity;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

/**
 * 마인크래프트 게임톡 게시판 목록 프래그먼트
 * 
 */
public class BoardListFragment extends BaseMenuFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	private ViewGroup progressLayout;
	private TextView progressStatusText;
	private ImageView progressCancelIcon;
	private SwipeRefreshLayout swipeRefresh;
	private TalkAdapter adapter;
	private ListView talkList;
	private TextView emptyView;
	private ListLoadTask loadTask;
	private ViewGroup writeButton;

	/**
	 * Both list loads send page and btype to this address, after boardUrl may swap its server.
	 */
	private final String listUrl = "http://appboard.example/board/board_list_json.php";

	/**
	 * The board's address: with the setting "pref_game_talk_server" (e.g. "http://127.0.0.1:8080")
	 * its server takes the place of the one url names; without it, url as it is.
	 */
	public static String boardUrl(String url) {
		String server = AppPrefs.getStringPrefOr(ImageViewerApp.instance, "pref_game_talk_server", "");
		if (TextUtils.isEmpty(server)) {
			return url;
		}
		return server.replaceAll("/+$", "") + Uri.parse(url).getPath();
	}
	/**
	 * modeAll and modeNew are btype values sent to the server; requestWrite and requestTerms are
	 * request codes matched in onActivityResult.
	 */
	private final int modeAll = 0;
	private final int requestWrite = 1;
	private final int modeNew = 1;
	private final int requestTerms = 2;
	/**
	 * Last page whose load returned at least one item; 0 means nothing is loaded yet, so the next
	 * request is page 1.
	 */
	private int lastLoadedPage = 0;
	private boolean scrolledByUser = false;
	/**
	 * Largest item count the scroll listener has seen; resetting it to 0 lets the listener arm
	 * again after the list is reloaded.
	 */
	private int maxItemCount = 0;
	
	/**
	 * Stopping first means a slower earlier request cannot append its items after a newer one,
	 * since a stopped task's onPostExecute returns before touching the adapter.
	 */
	private void loadPage(int pageno, boolean showProgress) {
		if (loadTask != null) {
			loadTask.stopTask();
		}
		loadTask = new ListLoadTask(pageno, showProgress);
		loadTask.startTask((Void)null);
	}

	public void loadNextPage() {
		// Does nothing while a task exists, and loadTask goes back to null only in onDestroyView;
		// later pages go through loadPage directly.
		if (loadTask == null) {
			int nextPage = lastLoadedPage + 1;
			loadPage(nextPage, true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must be a MineCraftUtilMainActivity, or this cast throws
		// ClassCastException.
		MineCraftUtilMainActivity act = (MineCraftUtilMainActivity) getActivity();
		act.setGameTalkFragment(this);
		loadNextPage();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == requestWrite) {
			// 글 쓰기후 후속 작업 처리
			if (resultCode == Activity.RESULT_OK) {
				if (isFragmentGone() == false) {
					onRefresh();
				}
			}
		} else if (requestCode == requestTerms) {
			// 서비스 약관 동의 체크
			if (resultCode == Activity.RESULT_OK) {
				// Agreement is read from the stored preference rather than from the result, so the
				// write screen opens only once the terms screen has saved it.
				if (AppPrefs.getBooleanPref(getActivity(), "pref_agreed_service_term_for_gametalk") == true) {
					Intent i = new Intent(getActivity(), MineCraftGameTalkWriteActivity.class);
					startActivityForResult(i, requestWrite);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (progressCancelIcon == v) {
			if (loadTask != null) {
				loadTask.stopTask();
			}
		} else if (writeButton == v) {
			// Without the stored agreement, the terms screen opens with requestTerms, and
			// onActivityResult goes on to the write screen after agreement.
			if (AppPrefs.getBooleanPref(getActivity(), "pref_agreed_service_term_for_gametalk") == true) {
				Intent i = new Intent(getActivity(), MineCraftGameTalkWriteActivity.class);
				startActivityForResult(i, requestWrite);
			} else {
				Toasts.showResToastDuration(getActivity(), R.string.minecraft_game_talk_agree_terms_before_writing,
						Toast.LENGTH_SHORT);
				Intent i = new Intent(getActivity(), MineCraftGameTalkServiceTermsActivity.class);
				startActivityForResult(i, requestTerms);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_for_actionbar_minecraftmap, menu);
		// Kept for onKeyOpenSubmenu in the base class, which does nothing while this is null.
		optionsMenu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this call onCreateOptionsMenu is not invoked, and optionsMenu stays null.
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.mine_craft_util_game_talk_frag, container, false);

		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.refreshView);
		talkList = (ListView) v.findViewById(R.id.talkListView);
		emptyView = (TextView) v.findViewById(R.id.emptyTv);
		// The ListView shows emptyView whenever the adapter count is 0, including while a refresh
		// has just cleared it.
		talkList.setEmptyView(emptyView);

		progressLayout = (ViewGroup) v.findViewById(R.id.progressStatusLayout);
		progressStatusText = (TextView) v.findViewById(R.id.progressStatusTv);
		progressCancelIcon = (ImageView) v.findViewById(R.id.progressStatusCancelIv);
		writeButton = (ViewGroup) v.findViewById(R.id.writeBtn);

		progressCancelIcon.setOnClickListener(this);
		writeButton.setOnClickListener(this);

		adapter = new TalkAdapter();
		talkList.setAdapter(adapter);

		talkList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// True while waiting for the list to grow; false while waiting for the user to scroll
			// near its end.
			private boolean readyToLoad = true;
			private final int prefetchThreshold = 10;
			
			// 목록이 늘어난 뒤 끝에서 prefetchThreshold 항목 이내로 스크롤되면 다음 페이지를 읽는다
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: after page 1 adds 20 items, totalItemCount 20 exceeds maxItemCount 0,
				// so 20 is recorded and the listener waits for the end.
				if (readyToLoad) {
					if (totalItemCount > maxItemCount) {
						readyToLoad = false;
						maxItemCount = totalItemCount;
					}
				}
				if (readyToLoad == false) {
					// With 20 items, 8 visible and the first visible at 3, 20 - 8 = 12 is at most
					// 3 + 10 = 13, so the next page loads and the listener waits for the list to
					// grow again.
					if (totalItemCount - visibleItemCount <= firstVisibleItem + prefetchThreshold) {
						loadPage(lastLoadedPage + 1, false);
						readyToLoad = true;
					}
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					scrolledByUser = true;
				}
			}
		});

		swipeRefresh.setOnRefreshListener(this);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The task's callbacks update this fragment's views, so it is stopped with them; paging is
		// reset so a new view starts from page 1.
		if (loadTask != null) {
			loadTask.stopTask();
			loadTask = null;
		}
		lastLoadedPage = 0;
		maxItemCount = 0;
	}

	@Override
	public void onRefresh() {
		swipeRefresh.setRefreshing(true);

		lastLoadedPage = 0;
		maxItemCount = 0;
		// Page 1 without the progress bar, since the swipe spinner already shows; onPostExecute
		// turns the spinner off and clears the adapter before adding.
		loadPage(1, false);
	}

	/**
	 * Loads one page in doInBackground into items; onPostExecute hands them to the adapter on the
	 * UI side, unless stopped or gone.
	 */
	class ListLoadTask extends CommonTask<Void, Void, Void> {
		private int page;
		private boolean stopRequested = false;
		private String errorMessage;
		private boolean showProgress;
		private ArrayList<TalkPost> items = new ArrayList<TalkPost>();

		public ListLoadTask(int pageNo, boolean showProgress) {
			page = pageNo;
			this.showProgress = showProgress;
		}

		/**
		 * Covers both stopTask and any cancellation from outside.
		 */
		private boolean isStopRequested() {
			return stopRequested || isCancelled();
		}

		/**
		 * Notices use btype modeNew and are marked to show the icon; they go into items before the
		 * posts.
		 */
		private void loadNoticePage() throws JSONException {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", String.valueOf(page));
			params.put("btype", String.valueOf(modeNew));

			TemplateFiller filler = new TemplateFiller();
			String result = filler.fillTemplate(boardUrl(listUrl), params);

			// Checked after the network call so a stopped task skips parsing.
			if (isStopRequested())
				return;

			if (StringUtils.isNotEmpty(result)) {
				JSONObject root = new JSONObject(result);
				int nowPage = root.optInt("now_page");
				int totalList = root.optInt("total_list");
				int viewList = root.optInt("view_list");

				JSONArray itemArray = root.optJSONArray("items");
				// A missing or empty array adds nothing; absent fields become 0 or an empty string
				// through optInt and optString.
				if (itemArray != null && itemArray.length() > 0) {
					for (int i = 0; i < itemArray.length(); i++) {
						JSONObject io = itemArray.getJSONObject(i);
						int idx = io.optInt("IDX");
						String title = io.optString("MTITLE");
						String content = io.optString("MCONT");
						String writer = io.optString("MINSERTUSER");
						String writeDate = io.optString("MINSERTDATE");
						TalkPost post = new TalkPost(idx, true, title, content, writeDate, writer);
						items.add(post);
					}
				}
			}
		}

		/**
		 * Same request as loadNoticePage but with btype modeAll, and the posts are not marked for
		 * the icon.
		 */
		private void loadPostPage() throws JSONException {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", String.valueOf(page));
			params.put("btype", String.valueOf(modeAll));

			TemplateFiller filler = new TemplateFiller();
			String result = filler.fillTemplate(boardUrl(listUrl), params);

			if (isStopRequested())
				return;

			if (StringUtils.isNotEmpty(result)) {
				JSONObject root = new JSONObject(result);
				int nowPage = root.optInt("now_page");
				int totalList = root.optInt("total_list");
				int viewList = root.optInt("view_list");

				JSONArray itemArray = root.optJSONArray("items");
				if (itemArray != null && itemArray.length() > 0) {
					for (int i = 0; i < itemArray.length(); i++) {
						JSONObject io = itemArray.getJSONObject(i);
						int idx = io.optInt("IDX");
						String title = io.optString("MTITLE");
						String content = io.optString("MCONT");
						String writer = io.optString("MINSERTUSER");
						String writeDate = io.optString("MINSERTDATE");
						TalkPost post = new TalkPost(idx, false, title, content, writeDate, writer);
						items.add(post);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isFragmentGone())
				return;

			getActivity().setProgressBarIndeterminateVisibility(true);
			if (showProgress) {
				progressStatusText.setText(R.string.msg_wait_a_moment);
				progressLayout.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * The guard makes repeated calls harmless; the progress views are hidden at once, and
		 * stopRequested is what doInBackground and onPostExecute check.
		 */
		public void stopTask() {
			if (stopRequested == false) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				if (showProgress == true) {
					progressLayout.setVisibility(View.GONE);
				}
				stopRequested = true;
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (isStopRequested())
				return null;
			if (isFragmentGone())
				return null;

			try {
				// Notices are requested only for page 1, so they head the list.
				if (page == 1) {
					loadNoticePage();
				}

				if (isStopRequested())
					return null;

				loadPostPage();

			} catch (Exception e) {
				AppLog.logThrowable(e);
				errorMessage = e.toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isFragmentGone())
				return;

			// The progress views are reset before the stop check, so a stopped task still clears
			// its spinner.
			if (showProgress == true) {
				progressLayout.setVisibility(View.GONE);
			}
			getActivity().setProgressBarIndeterminateVisibility(false);
			if (swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(false);
			}

			if (isStopRequested())
				return;
			if (TextUtils.isEmpty(errorMessage) == false) {
				Toasts.showToastDuration(getActivity(), errorMessage, Toast.LENGTH_SHORT);
			} else {
				// Page 1 replaces the list, so a refresh does not duplicate entries.
				if (page == 1) {
					adapter.clearItems();
				}
				adapter.addItems(items);
				// An empty page leaves lastLoadedPage as it was, so the next request asks for the
				// same page again.
				if (items.size() > 0) {
					lastLoadedPage = page;
				}
				items.clear();
			}
		}
	}

	/**
	 * One list row; showIcon is true only for notices from page 1.
	 */
	class TalkPost {
		int id;
		String title;
		String content;
		String date;
		String writer;
		boolean showIcon;

		public TalkPost(int idx, boolean showicon, String title, String content, String date, String writer) {
			this.id = idx;
			this.showIcon = showicon;
			this.title = title;
			this.content = content;
			this.date = date;
			this.writer = writer;
		}
	}

	class TalkAdapter extends BaseAdapter {
		private ArrayList<TalkPost> items = new ArrayList<TalkPost>();
		/**
		 * Set by addItems and clearItems and used up by the next getCount, so the extra
		 * notification happens once per change.
		 */
		private AtomicBoolean pendingRefresh = new AtomicBoolean(false);
		
		public void addItems(ArrayList<TalkPost> items) {
			this.items.addAll(items);
			setPendingRefresh(true);
			notifyDataSetChanged();
		}

		public void clearItems() {
			this.items.clear();
			setPendingRefresh(true);
			notifyDataSetChanged();
		}

		public void setPendingRefresh(boolean refresh) {
			pendingRefresh.set(refresh);
		}

		// 항목이 바뀐 뒤 처음 조회될 때 한 번 더 갱신을 알린다
		@Override
		public int getCount() {
			if (pendingRefresh.get()) {
				setPendingRefresh(false);
				notifyDataSetChanged();
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions outside the list give null, and getView then leaves the row's views as
			// they were.
			if (position >= 0 && position < items.size())
				return items.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, not the post's id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view = null;
			PostViewHolder holder = null;
			// New rows get a holder in their tag; reused rows take the holder back, so
			// findViewById runs once per row view.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (ViewGroup) inflater.inflate(R.layout.mine_craft_util_game_talk_frag_listrow, parent, false);
				holder = new PostViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.titleTv);
				holder.messageView = (TextView) view.findViewById(R.id.messageTv);
				holder.writerView = (TextView) view.findViewById(R.id.writerTv);
				holder.iconView = (ImageView) view.findViewById(R.id.writerIconIv);
				view.setTag(holder);
			} else {
				view = (ViewGroup) convertView;
				holder = (PostViewHolder) view.getTag();
			}
			TalkPost item = (TalkPost) getItem(position);
			if (item != null) {
				holder.titleView.setText(item.title);
				holder.messageView.setText(item.content);
				// Example: writer "kim" and date "2020" give "kim | 2020"; if either is empty the
				// other shows alone, without the separator.
				StringBuilder sb = new StringBuilder();
				if (StringUtils.isNotEmpty(item.writer)) {
					sb.append(item.writer);
				}
				if (StringUtils.isNotEmpty(item.date)) {
					if (sb.length() > 0) {
						sb.append(" | ");
					}
					sb.append(item.date);
				}
				holder.writerView.setText(sb.toString());
				if (item.showIcon == true) {
					holder.iconView.setVisibility(View.VISIBLE);
				} else {
					holder.iconView.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}

	class PostViewHolder {
		TextView titleView;
		TextView messageView;
		TextView writerView;
		ImageView iconView;
	}
}
