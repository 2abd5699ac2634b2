/*
 * Lists received files in a ListView and lets the user open a finished one. Callers add entries
 * through addReceivedFile, which skips any entry whose timestamp is already listed, and call
 * refresh after changing entries in place. Both only notify the adapter, which reads the shared
 * received vector directly, so onCreateView must have created the adapter first. A row's open
 * button carries its position as a tag only when the file exists, is openable and has reached 100
 * percent. Clicking it offers the entry's paths in a dialog and opens the chosen path by file
 * type.
 */
package app.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.ArgsClearingFragment;

import com.renvanix.ServerActivity3;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;

public class ReceivedFileListFragment extends ArgsClearingFragment {
	private ServerActivity3 activity;
	private ListView listView;
	private ReceivedFileListAdapter adapter;
	/**
	 * Shared by the fragment and its adapter; holds ReceivedFile entries in insertion order.
	 */
	private Vector received = new Vector();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ServerActivity3; it serves as the context for the adapter, the
		// dialogs and file opening.
		this.activity = (ServerActivity3)activity;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wifi_server_receive_list, null);
		
		listView = (ListView)v.findViewById(R.id.messageList);
		adapter = new ReceivedFileListAdapter(activity);
		listView.setAdapter(adapter);
		
		return v;
	}
	
	public void addReceivedFile(ReceivedFile file) {
		Iterator i = received.iterator();
		while (i.hasNext()) {
			ReceivedFile item = (ReceivedFile)i.next();
			// Timestamp is the identity key: a second entry with the same timestamp is dropped
			// even if its path differs, e.g. of two files stamped 1000 only the first is kept.
			if (item.timestamp == file.timestamp)
				return;
		}
		received.add(file);
		adapter.notifyDataSetChanged();
	}
	
	public void refresh() {
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Serves as its own click listener for the open buttons, and finds the row from the button's
	 * tag.
	 */
	class ReceivedFileListAdapter extends BaseAdapter  implements View.OnClickListener {
		private LayoutInflater mInflater;
		
		public ReceivedFileListAdapter(Context context)
	    {
	    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

		@Override
		public int getCount() {
			return received.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null, which getView and onClick treat as no row.
			if (position < 0 || position >= received.size())
				return null;
			return received.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReceivedFile message = (ReceivedFile)getItem(position);
			if (message == null)
				return convertView;
			View v;
			ReceivedFileViewHolder holder;
			if (convertView == null) {
				holder = new ReceivedFileViewHolder();
		        
				v = mInflater.inflate(R.layout.wifi_server_receive_list_item, null);
				holder.pathTv = (TextView)v.findViewById(R.id.savePathTv);
				holder.openBtn = (ImageButton)v.findViewById(R.id.openBtn);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ReceivedFileViewHolder)v.getTag();
			}
			
			holder.pathTv.setText(message.file.getName());
			// All three conditions must hold; e.g. an openable file at progress 99 gets a null
			// tag, so a click stops at the position check.
			if (message.file.exists() && message.isOpenable && message.progress >= 100) {
				holder.openBtn.setTag(position);
				holder.openBtn.setOnClickListener(this);
			} else {
				// A recycled button may keep the listener from an earlier binding; clearing the
				// tag is what makes onClick ignore the click.
				holder.openBtn.setTag(null);
			}
			
			return v;
		}

		@Override
		public void onClick(View v) {
			// Only an Integer tag yields a position; any other tag leaves -1, so the click does
			// nothing.
			Object obj = v.getTag();
			int position = -1;
			if (obj != null && obj instanceof Integer)
				position = (Integer)obj;
			if (position < 0)
				return;
			
			ReceivedFile item = (ReceivedFile)getItem(position);
			if (item == null)
				return;
			
			if (v.getId() == R.id.openBtn) {
				// The paths come from a HashSet, so their order in the dialog is not fixed.
				final String[] pathArray = new String[item.paths.size()];
				int index = 0;
				Iterator i = item.paths.iterator();
				while (i.hasNext()) {
					String path = (String)i.next();					
					pathArray[index++] = path;
				}
				String title = getString(R.string.file_open);
				AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
				builder.setTitle(title);
				builder.setItems(pathArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						String path = pathArray[which];
						
						File file = new File(path);
						// A path that no longer exists when it is chosen is silently ignored.
						if (!file.exists())
							return;
						
						openFile(file);
					}					
				});
				builder.show();
			}
		}
	}
	
	class ReceivedFileViewHolder {
		TextView pathTv;
		ImageButton openBtn;
	}
	
	/**
	 * Gets a numeric type from FileUtils2, which also fills mime, then picks an opener: exact type
	 * codes are tested first where they sit inside a group, then the group given by the high
	 * nibble.
	 */
	private void openFile(File file) {
		StringBuilder mime = new StringBuilder();
		int type = FileUtils2.getFileTypeAndExtension(file, mime);
		// Type 32 is tested before the groups; its group, 32, matches none of them, so without
		// this test it would reach the exact-type checks below.
		if (type == 32) {
			FileIntentUtils.openFlashFile(activity, file, true);
		} else {
			// the high nibble of the type selects the file group
			int group = type & 0xf0;
			if (group == 16) {
				FileIntentUtils.openImage(activity, file, true);
			} else if (group == 48) {
				FileIntentUtils.openAudioFile(activity, file, true);
			} else if (group == 64) {
				FileIntentUtils.openVideo(activity, file, true);
			} else if (group != 80) {
				// 96 and 97 are taken out of group 96 before the office opener; e.g. 97 opens as
				// plain text, while 98 goes to openOfficeFile.
				if (type == 96 || type == 97) {
					FileIntentUtils.openTextPlain(activity, file, true);
				} else if (group == 96) {
					FileIntentUtils.openOfficeFile(activity, file, type, true);
				} else if (type == 33) {
					FileIntentUtils.openPdf(activity, file, true);
				} else if (type == 35) {
					FileIntentUtils.openApkInstaller(activity, file, false);
				} else if (type == 36) {
					FileIntentUtils.openFile(activity, file, false);
				} else if (FileIntentUtils.isCodeFile(mime.toString())) {
					FileIntentUtils.openTextPlain(activity, file, true);
				} else {
					FileIntentUtils.openWithChooser(activity, file, false);
				}
			}
		}
	}
}
