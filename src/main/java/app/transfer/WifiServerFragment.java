/*
 * Runs the server side of a Wi-Fi transfer screen: it starts and stops ServerService under a
 * random six-digit access key, shows server and Wi-Fi status, and lists chat lines and file
 * transfers together in one list. Files to send come from the basket preferences, picker
 * activities, a file browser or a recursive folder scan (FolderScanTask). Each source hands them
 * to ServerService and adds a ReceivedFile row whose owner is the returned send task. The public
 * updateProgress, updateDownload and updateUpload callbacks find a row by timestamp, transfer id
 * or owning task, then refresh its sizes and percentages. The transfers Vector and
 * currentConnection are shared by the adapter, the button handlers and these callbacks, and
 * refreshStatus on resume resyncs buttons and labels with the service and Wi-Fi state.
 */
package app.transfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.renvanix.ServerActivity3;
import com.renvanix.ServerService;
import com.renvanix.album.CustomGalleryActivity;
import com.renvanix.apk.CustomApkActivity;
import com.renvanix.audio.CustomAudioActivity;
import com.renvanix.basket.BasketActivity;
import com.renvanix.tutorial.TutorialActivity;
import com.renvanix.video.CustomVideoActivity;

import app.filelist.BaseFragment;
import app.ftp.command.FtpEntry;
import app.transfer.packet.FileSendRequest;
import app.transfer.packet.IncomingFileAck;
import app.transfer.packet.IncomingFilePacket;
import app.transfer.packet.MultiFileSendTask;
import app.transfer.packet.OutgoingPacket;
import app.transfer.packet.TransferEvent;
import text.DelimitedList;
import net.valroza.ClientConnection;
import transfer.AppContext;
import transfer.TransportPaths;
import callback.BiCallback;
import callback.ResultCallback;
import util.queue.NetworkUtil;

import java.io.File;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NetworkStatus;
import org.test.flashtest.util.Toasts;

/**
 * The fragment is the click listener for all of its own controls. onAttach must run first, because
 * activity is cast to ServerActivity3 there and nearly every method uses it.
 */
public class WifiServerFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance. onCreate overwrites it from R.string.server, and
	 * it becomes the prefix of each chat line this side sends.
	 */
	public static String senderName="Server";
	
	private ProgressDialog progressDialog=null;
	
	private ServerActivity3 activity;
	
	private Button startStopButton;
	private EditText messageInput;
	
	private TextView ipAddressView;
	private Button sendButton, uploadButton, clearButton;
	private TextView wifiStatusView, serverStatusView;
	private ListView messageList;
	private ToggleButton wifiToggle;
	private ViewGroup basketLayout;
	private ViewGroup helpLayout;
	
	private Handler uiHandler;
	private TransferListAdapter transferAdapter;
	
	/**
	 * Set only by refreshStatus. It is true only for WIFI_STATE_ENABLED, and when false the send
	 * and upload buttons stay disabled.
	 */
	private boolean wifiEnabled=false;
	
	/**
	 * The one client this side talks to. It is set by onClientConnected, which drops the previous
	 * one first, or by refreshStatus from the service's client list. It can be null, and it is
	 * passed as is to sendMessage and the send calls.
	 */
	private ClientConnection currentConnection=null;

	/**
	 * Holds ReceivedFile items for both chat messages and transfers. Each item's viewType picks its
	 * row layout. Matching in the update callbacks is a linear scan over this list.
	 */
	private Vector /*<ReceivedFile>*/transfers=new Vector();

	/**
	 * At most one scan is live: each place that starts a scan first stops the previous one, and
	 * onDestroyView stops the last.
	 */
	private FolderScanTask folderScanTask;

	
	/**
	 * Adapts the shared transfers Vector to the ListView. Rows are never enabled, so the only way
	 * to interact with a row is its open button.
	 */
	class TransferListAdapter extends BaseAdapter implements View.OnClickListener {
		
		/**
		 * getItemViewType returns an item's viewType, so every viewType must be 0 or 1. Only those two
		 * layouts are inflated.
		 */
		private final int viewTypeCount=2;

		private LayoutInflater inflater;
		private int textColor;
		
		/**
		 * The text color is read once here and later applied to every whatView this adapter
		 * inflates.
		 */
		public TransferListAdapter(Context ctx) {
			inflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			textColor=ColorUtil.getTextColor(ctx);
		}

		public int getCount() {
			return transfers.size();
		}

		/**
		 * Out-of-range positions give null. getItemViewType maps that to type 0, and getView
		 * returns the recycled view unchanged.
		 */
		public Object getItem(int pos) {
			if(pos>=0 && pos<transfers.size()) {
				return transfers.get(pos);
			} else {
				return null;
			}
		}

		/**
		 * The id is just the position, so ids shift whenever the list is cleared or reordered.
		 */
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public int getViewTypeCount() {
			return viewTypeCount;
		}

		public boolean isEnabled(int pos) {
			return false;
		}

		public int getItemViewType(int pos) {
			ReceivedFile item=(ReceivedFile) getItem(pos);
			if(item!=null) {
				return item.viewType;
			} else {
				return 0;
			}
		}

		/**
		 * Inflates the layout for the item's type and caches its child views in a
		 * TransferViewHolder stored as the view's tag. Because getViewTypeCount is 2, the list
		 * hands back recycled views only of the same type. Type 0 shows plain text, and type 1
		 * shows either progress or the open button.
		 */
		public View getView(int pos,View cv,ViewGroup parent) {
			int type=getItemViewType(pos);
			ReceivedFile item=(ReceivedFile)getItem(pos);
			if(item==null) {
				return cv;
			}
			
			TransferViewHolder holder;
			if (cv==null) {
				holder=new TransferViewHolder();
				switch(type) {
					case 0:
						cv=inflater.inflate(R.layout.wifi_client_list_item1, null);
						break;
					case 1:
						cv=inflater.inflate(R.layout.wifi_client_list_item2, null);
						break;
				}
				holder.whatView=(TextView)cv.findViewById(R.id.whatTv);
				if(holder.whatView!=null) {
					holder.whatView.setTextColor(textColor);
				}
				holder.messageView=(TextView)cv.findViewById(R.id.messageTv);
				holder.progressLayout=(ViewGroup)cv.findViewById(R.id.progressBarLayout);
				holder.progressBar=(ProgressBar)cv.findViewById(R.id.progressPB);
				holder.totalProgressBar=(ProgressBar)cv.findViewById(R.id.totalProgressPB);
				holder.percentView=(TextView)cv.findViewById(R.id.percentTv);
				holder.filePathView=(TextView)cv.findViewById(R.id.filePathTv);
				holder.viewSwitcher=(ViewSwitcher)cv.findViewById(R.id.viewSwiter);
				holder.savePathView=(TextView)cv.findViewById(R.id.savePathTv);
				holder.openButton=(ImageButton)cv.findViewById(R.id.openBtn);
				cv.setTag(holder);
			} else {
				holder=(TransferViewHolder)cv.getTag();
			}
			
			// For chat rows, name already holds the text built by addMessage, for example "Server:
			// hello".
			if(type==0) {
				holder.messageView.setText(item.name);
			} else if(type==1) {
				// If the file is not on disk, the row is returned without rebinding and keeps
				// whatever it showed before.
				if(item.file.exists()==false) {
					return cv;
				}
				// Only the incoming-transfer callbacks set isOpenable, so this branch is reached
				// only by a download at 100 percent or more. The position stored in the tag is
				// what onClick reads back.
				if(item.isOpenable && item.progress>=100) {
					holder.viewSwitcher.setDisplayedChild(1);
					holder.savePathView.setText(item.file.getName());
					holder.openButton.setTag(pos);
					holder.openButton.setOnClickListener(this);
				} else {
					holder.viewSwitcher.setDisplayedChild(0);
					StringBuffer sb=new StringBuffer();
					// The label is built from current and total, which the update methods fill
					// with total and current sizes. For example, 250/1000 25%.
					sb.append(item.current).append("/").append(item.total).append(" ").append(item.progress).append("%");
					// The file counter is added only for multi-file transfers. For example,
					// itemsDone 3 and itemCount 4 append [3/4].
					if(item.itemCount>1) {
						sb.append("[").append(item.itemsDone).append("/").append(item.itemCount).append("]");
					}
					holder.percentView.setText(sb.toString());
					holder.progressBar.setMax(100);
					holder.progressBar.setProgress(item.progress);
					holder.totalProgressBar.setMax(100);
					// The second bar shows the retry percentage stored in overallPercent, not a byte
					// count.
					holder.totalProgressBar.setProgress(item.overallPercent);
					holder.filePathView.setText(item.file.getName());
					// The incoming callbacks set isOpenable to true and updateUpload sets it to
					// false, so the flag alone picks the download or the upload label.
					if(item.isOpenable) {
						holder.whatView.setText(R.string.download);
					} else {
						holder.whatView.setText(R.string.upload);
					}
					// A null tag makes onClick return at once, so the button does nothing while
					// the row shows progress.
					holder.openButton.setTag(null);
				}
			}
			return cv;
		}

		/**
		 * Reads the row position from the button tag, then offers every path collected for that
		 * row in a dialog. Choosing one opens the file through openFile, but only if it still
		 * exists.
		 */
		public void onClick(View v) {
			Object tag=v.getTag();
			int pos=-1;
			if(tag!=null && tag instanceof Integer) {
				pos=(Integer)tag;
			}
			if(pos<0) {
				return;
			}
			ReceivedFile file=(ReceivedFile)getItem(pos);
			if(file==null) {
				return;
			}
			if(v.getId()==R.id.openBtn) {
				// updateDownload fills paths, adding the current file path each time it matches
				// this row.
				String[] items=new String[file.paths.size()];
				int i=0;
				for(String p : file.paths) {
					items[i]=p;
					i++;
				}
				String title=activity.getString(R.string.file_open);
				AlertDialog.Builder builder=new RoundCornerAlertDialogBuilder(activity);
				builder.setTitle(title);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String path=items[which];
						File f=new File(path);
						if(f.exists()) {
							openFile(f);
						}
					}
				});
				builder.show();
			}
		}
		
	}
	
	/**
	 * Caches the child views of one row. Fields whose id is missing from the inflated layout stay
	 * null.
	 */
	class TransferViewHolder {
		TextView whatView;
		TextView messageView;
		ViewGroup progressLayout;
		ProgressBar progressBar;
		ProgressBar totalProgressBar;
		TextView percentView;
		TextView filePathView;
		ViewSwitcher viewSwitcher;
		TextView savePathView;
		ImageButton openButton;
	}
	
	/**
	 * Opens a folder browser rooted at external storage. The callback runs only when a directory
	 * was chosen and the fragment is still available. Any exception while building the dialog is
	 * logged and otherwise ignored.
	 */
	private void pickFolder(final ResultCallback callback) {
		try {
			File root=Environment.getExternalStorageDirectory();
			String curPath=root.getAbsolutePath();
			String title=getString(R.string.fav_select_folder);
			CmdBrowserDialog.createDialogWithDbText(activity, title, curPath, 30, "", activity.getString(R.string.open_btn), true, false, new ResultCallback() {
				@Override
				public void run(Object res) {
					// Only the first selected entry is used.
					String[] selectedDirs=(String[]) res;
					if(selectedDirs==null || selectedDirs.length<1) {
						return;
					}
					if(isUnavailable()) {
						return;
					}
					File dir=new File(selectedDirs[0]);
					if(dir.isDirectory()) {
						callback.run(dir);
					}
				}
			});
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
	}
	
	/**
	 * Walks a chosen folder on a background thread, then sends everything found with
	 * sendFilesBySize. The cancelled flag lets stopTask end the walk early and makes onPostExecute
	 * skip the send.
	 */
	class FolderScanTask extends CommonTask<File, Void, Void> {
		private File currentFolder;
		private boolean cancelled=false;
		private boolean failed=false;
		private String errorMessage="";
		private ArrayList foundFiles=new ArrayList();
		
		/**
		 * Depth-first walk that adds each readable directory before its contents, and files in
		 * listFiles order. For a root A holding a file x and a folder B with y, B is followed
		 * directly by y. Unreadable entries are skipped.
		 */
		private void collectFiles(File dir, ArrayList list) {
			if(cancelled) {
				return;
			}
			// A root that is not a readable directory adds nothing, so onPostExecute returns on
			// the empty list.
			if(dir.isDirectory() && dir.canRead()) {
				list.add(dir);
				File[] files=dir.listFiles();
				if(files!=null && files.length>0) {
					for(int i=0;i<files.length;i++) {
						if(cancelled) {
							break;
						}
						if(files[i].canRead()==false) {
							continue;
						}
						if(files[i].isDirectory()) {
							collectFiles(files[i], list);
						} else {
							list.add(files[i]);
						}
					}
				}
			}
		}

		@Override
		protected Void doInBackground(File... params) {
			try {
				currentFolder=params[0];
				collectFiles(currentFolder, foundFiles);
			} catch(Exception e) {
				failed=true;
				if(TextUtils.isEmpty(e.getMessage())==false) {
					errorMessage=e.getMessage();
				}
				AppLog.logThrowable(e);
			} catch(OutOfMemoryError e) {
				failed=true;
				if(TextUtils.isEmpty(e.getMessage())==false) {
					errorMessage=e.getMessage();
				}
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.showLoading();
		}
		
		/**
		 * Sets the flag that collectFiles checks between entries, then also asks the task itself
		 * to cancel without interruption.
		 */
		public void stopTask() {
			cancelled=true;
			this.cancel(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(activity.isFinishing()) {
				return;
			}
			activity.hideLoading();
			if(cancelled) {
				return;
			}
			if(foundFiles.size()==0) {
				return;
			}
			if(failed) {
				Toasts.showToastDuration(activity, errorMessage, 1);
				return;
			} else {
				// send file
				MultiFileSendTask sendTask=ServerService.getInstance().sendFilesBySize(currentConnection, currentFolder, foundFiles);
				if(sendTask!=null) {
					uploadButton.setText(R.string.cancel);
					ReceivedFile item=new ReceivedFile(sendTask.file.getAbsolutePath(), 0l, 0l, 0, sendTask.getTimestamp());
					item.owner=sendTask;
					transfers.add(item);
					transferAdapter.notifyDataSetChanged();
					messageList.setSelection(transferAdapter.getCount()-1);
				}
				foundFiles.clear();
			}
		}
		
	}
	
	/**
	 * The positive button sends the basket, which is the paths saved under five preference keys.
	 * The negative button opens the media type list.
	 */
	private void showSendChoice() {
		String title=getString(R.string.which_type);
		String message=getString(R.string.msg_select_type_for_upload);
		AlertDialog.Builder builder=new RoundCornerAlertDialogBuilder(activity);
		builder.setTitle(title).setMessage(message).setPositiveButton(getString(R.string.basket), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ArrayList files=new ArrayList();
				SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(activity);
				// basket entries per media type
				String[] keys={"pref_img_files_key",
						"pref_audio_files_key",
						"pref_video_files_key",
						"pref_apk_files_key",
						"pref_inner_files_key"
				};
				for(String key : keys) {
					String value=pref.getString(key, "");
					if(value.length()>0) {
						// Each stored value is split by DelimitedList on "||". Blank entries are
						// dropped after trimming, and the paths are not checked for existence
						// here.
						DelimitedList dl=new DelimitedList(value,"||");
						for(int i=0;i<dl.count();i++) {
							String path=dl.get(i).trim();
							if(path.length()!=0) {
								files.add(new File(path));
							}
						}
					}
				}
				if(files.size()==0) {
					Toasts.showToastDuration(activity, "There is no file in basket", Toast.LENGTH_SHORT);
					return;
				}
				// The row bookkeeping below is the same as in sendFiles and
				// FolderScanTask.onPostExecute.
				MultiFileSendTask sendTask=ServerService.getInstance().sendFiles(currentConnection, files);
				if(sendTask!=null) {
					uploadButton.setText(R.string.cancel);
					ReceivedFile item=new ReceivedFile(sendTask.file.getAbsolutePath(), 0l, 0l, 0, sendTask.getTimestamp());
					item.owner=sendTask;
					transfers.add(item);
					transferAdapter.notifyDataSetChanged();
					messageList.setSelection(transferAdapter.getCount()-1);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.file), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showMediaTypeDialog();
			}
		});
		AlertDialog typeDlg=builder.create();
		typeDlg.show();
	}
	
	/**
	 * Choices 0 to 3 start picker activities with request codes 1 to 4, whose results arrive in
	 * onActivityResult. Choice 4 opens a file browser in the transport directory, and choice 5
	 * picks a folder and scans it.
	 */
	private void showMediaTypeDialog() {
		final String[] mediaTypes={
				getString(R.string.image),
				getString(R.string.music),
				getString(R.string.video),
				getString(R.string.application),
				getString(R.string.file),
				getString(R.string.folder)
		};
		
		AlertDialog.Builder builder=new RoundCornerAlertDialogBuilder(activity);
		builder.setTitle("Media Types");
		builder.setItems(mediaTypes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent;
				switch(which) {
					case 0:
						intent=new Intent(activity,CustomGalleryActivity.class);
						startActivityForResult(intent,1);
						break;
					case 1:
						intent=new Intent(activity,CustomAudioActivity.class);
						startActivityForResult(intent,2);
						break;
					case 2:
						intent=new Intent(activity,CustomVideoActivity.class);
						startActivityForResult(intent,3);
						break;
					case 3:
						intent=new Intent(activity,CustomApkActivity.class);
						startActivityForResult(intent,4);
						break;
					case 4:
						// The browser starts in the transport directory, and each returned entry's
						// getName() is used directly as a file path.
						final String transportPath=TransportPaths.transportDir;
						SelectFileBrowserDialog.createAndShow(activity, getString(R.string.msg_select_file), transportPath, 14,
								new File("/"), false, new BiCallback() {
									public void onResult(Object entries,Object currentPath) {
										FtpEntry[] files=(FtpEntry[]) entries;
										onFilesSelected(files, (String)currentPath);
									}
								    public void onFilesSelected(final FtpEntry[] files, final String currentPath) {
								    	if(files==null || isUnavailable()) {
											return; 
										}
								    	if(files.length<1) {
								    		Toasts.showToastDuration(activity, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
								    		return;
								    	}
								    	ArrayList tmpList=new ArrayList();
								    	for(int i=0;i<files.length;i++) {
								    		File tmpF=new File(files[i].getName());
								    		// Only existing regular files are kept. If none
								    		// remain, nothing is sent and no message is shown.
								    		if(tmpF.isFile() && tmpF.exists()) {
								    			tmpList.add(tmpF);
								    		}
								    	}
								    	if(tmpList.size()>0) {
								    		sendFiles(tmpList);
								    	}
									}
								});
						break;
					case 5:
						pickFolder(new ResultCallback() {
							@Override
							public void run(Object res) {
								scanFolder((File) res);
							}
							
							public void scanFolder(File dir) {
								if(dir!=null && dir.exists() && dir.isDirectory() && dir.canRead()) {
									// Stops the previous scan before replacing it, so two scans
									// never send at once.
									if(folderScanTask!=null) {
										folderScanTask.stopTask();
									}
									folderScanTask=new FolderScanTask();
									folderScanTask.startTask(new File[]{dir});
								}
							}
						});
						break;
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Without Wi-Fi it only shows a notice. If the service is not running, it creates and shows a
	 * new access key, clears the list and starts the service with the key as the
	 * "intent_access_key" extra. The download folder toast appears whether or not the service was
	 * already running.
	 */
	private void startServer(Intent startServerIntent) {
		if(NetworkStatus.getInstance().isWifiEnabled(activity)==false) {
			activity.showMessageDialog(getString(R.string.notice_caption), getString(R.string.wifi_not_enable));
			return;
		}
		
		if(ServerService.isRunning()==false) {
			// random six-digit access key
			SecureRandom rand=new SecureRandom();
			// nextInt(900000) gives 0 to 899999, so the key spans 100000 to 999999 and is always
			// six digits. For example, 0 gives 100000.
			String key=String.valueOf(100000+rand.nextInt(900000));
			AppContext.setLabel(key);
			String msg=String.format(getString(R.string.msg_accesskey_is), AppContext.getLabel());
			Toasts.showToastDuration(activity, msg, 1);
			activity.setSubtitleText(getString(R.string.accesskey)+": "+AppContext.getLabel());
			activity.setProgressBarIndeterminateVisibility(true);
			activity.warnIfNoExternalStorage();
			
			// Rows left from an earlier session are dropped before the new server starts.
			transfers.clear();
			transferAdapter.notifyDataSetChanged();
			
			startServerIntent.putExtra("intent_access_key",AppContext.getLabel());
			activity.startService(startServerIntent);
		}
		String msg=String.format(getString(R.string.msg_download_folder), TransportPaths.transportDir);
		Toasts.showToastDuration(activity, msg, 0);
	}
	
	private void sendFiles(ArrayList files) {
		// send file
		MultiFileSendTask sendTask=ServerService.getInstance().sendFiles(currentConnection, files);
		if(sendTask!=null) {
			uploadButton.setText(R.string.cancel);
			ReceivedFile item=new ReceivedFile(sendTask.file.getAbsolutePath(), 0l, 0l, 0, sendTask.getTimestamp());
			item.owner=sendTask;
			transfers.add(item);
			transferAdapter.notifyDataSetChanged();
			messageList.setSelection(transferAdapter.getCount()-1);
		}
	}
	
	/**
	 * Send and upload are always toggled together. They are disabled at creation, when the server
	 * is stopped or Wi-Fi is off, and enabled when a client connects.
	 */
	private void disableButtons() {
		sendButton.setEnabled(false);
		uploadButton.setEnabled(false);
	}
	
	
	private void enableButtons() {
		sendButton.setEnabled(true);
		uploadButton.setEnabled(true);
	}
	
	/**
	 * Looks up every control and registers this fragment as the listener for each clickable one.
	 * The ad image is always hidden.
	 */
	private void bindViews(View parentView) {
		startStopButton=(Button)parentView.findViewById(R.id.start_stop_button);
		wifiToggle=(ToggleButton)parentView.findViewById(R.id.wifiSettingBtn);
		basketLayout=(ViewGroup)parentView.findViewById(R.id.basketLayout);
		helpLayout=(ViewGroup)parentView.findViewById(R.id.helpLayout);
		messageInput=(EditText)parentView.findViewById(R.id.inputEdit);
		sendButton=(Button)parentView.findViewById(R.id.sendBtn);
		uploadButton=(Button)parentView.findViewById(R.id.fileUpdateBtn);
		uploadButton.setOnClickListener(this);
		clearButton=(Button)parentView.findViewById(R.id.clearTextBtn);
		ipAddressView=(TextView)parentView.findViewById(R.id.ip_address);
		serverStatusView=(TextView)parentView.findViewById(R.id.server_status);
		wifiStatusView=(TextView)parentView.findViewById(R.id.wifi_status);
		messageList=(ListView)parentView.findViewById(R.id.messageList);
		
		startStopButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		basketLayout.setOnClickListener(this);
		helpLayout.setOnClickListener(this);
		wifiToggle.setOnClickListener(this);
		
		ImageView adIv=(ImageView)parentView.findViewById(R.id.selfAdIv);
		adIv.setVisibility(View.GONE);
	}
	
	/**
	 * Message 0 triggers a list refresh unless the activity is finishing. updateUpload posts it
	 * instead of notifying directly. Created in onCreateView, the handler uses the main thread's
	 * looper.
	 */
	private void createUiHandler() {
		uiHandler=new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(activity.isFinishing()) {
					return;
				}
				if(msg.what==0) {
					transferAdapter.notifyDataSetChanged();
				}
			}
		};
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity=(ServerActivity3)activity;
	}

	/**
	 * Dispatches on which control was clicked. Any exception is logged and, if it has a message,
	 * shown as a toast.
	 */
	@Override
	public void onClick(View v) {
		try {
			if(startStopButton==v) {
				// Both buttons are disabled first, and refreshStatus or onClientConnected enables
				// them again later.
				disableButtons();
				Intent intent=new Intent(activity, ServerService.class);
				String btnPassiveText=getString(R.string.start_server);
	            String btnActiveText=getString(R.string.stop_server);
				String btnText=startStopButton.getText().toString();
	            // Start or stop is chosen by comparing the button's current label with the two
	            // string resources. A label matching neither only disables the buttons.
	            if (btnText.equals(btnPassiveText)) {
	            	startServer(intent);
				} else if (btnText.equals(btnActiveText)) {
                    // stop
                    activity.setProgressBarIndeterminateVisibility(false);
                    // The stop sequence clears the rows, detaches the service listener, resets the
                    // subtitle and loading state, and marks AppContext disabled before stopping
                    // the service.
                    transfers.clear();
                    transferAdapter.notifyDataSetChanged();
                    if(ServerService.getInstance()!=null) {
                    	ServerService.getInstance().setListener(null);	
                    }
                    activity.setSubtitleText("");
                    activity.setLoadingState(false);
                    AppContext.setEnabled(false);
                    activity.stopService(intent);
                }
			} else if(v==uploadButton) {
				if(ServerService.getInstance()==null) {
					return;
				}
				// With the file_upload label, a click opens the send choice. With any other label,
				// which the send paths set to cancel, it cancels every row that has an owner
				// packet.
				if(uploadButton.getText().equals(getString(R.string.file_upload))) {
					showSendChoice();
				} else {
					Iterator it=transfers.iterator();
					while(it.hasNext()) {
						ReceivedFile item=(ReceivedFile) it.next();
						OutgoingPacket packet=item.owner;
						if(packet!=null) {
							// Marking the item as cancelled lets the clear button remove it afterwards.
							item.isCancelled=true;
							packet.cancel();
						}
					}
					// Resets the label so the next click opens the send choice again.
					uploadButton.setText(R.string.file_upload);
				}
			} else if(v==sendButton) {
				if(ServerService.getInstance()==null) {
					return;
				}
				// The line is echoed locally only when the connection is live. It uses the shared
				// static connectionCounter as its index, which is incremented after use.
				String station=senderName;
				String text=messageInput.getText().toString();
				if (text.length()>0) {
	                ServerService.getInstance().sendMessage(currentConnection, station, text);
	                messageInput.setText("");
	                if(currentConnection!=null && currentConnection.isConnected()) {
	                	addMessage(ServerService.connectionCounter++, senderName, text);
	                }
	            }
			} else if(v==clearButton) {
				// Removes all rows, both chat lines and transfers, at once.
				Iterator it=transfers.iterator();
				while(it.hasNext()) {
					ReceivedFile item=(ReceivedFile) it.next();
					OutgoingPacket packet=item.owner;
					// Clearing is refused silently while any multi-file send has neither finished
					// nor been cancelled. The update methods set isFinished on completion.
					if(packet!=null && packet instanceof MultiFileSendTask) {
						if(item.isFinished==false && item.isCancelled==false) {
							return;
						}
					}
				}
				transfers.clear();
				transferAdapter.notifyDataSetChanged();            
			} else if(v==basketLayout) {
				Intent intent=new Intent(activity, BasketActivity.class);
				startActivity(intent);
			} else if(v==helpLayout) {
				Intent intent=new Intent(activity, TutorialActivity.class);
				startActivity(intent);
			} else if(v==wifiToggle) {
				// Opens the system Wi-Fi settings screen through its action string.
				Intent it = new Intent("android.settings.WIFI_SETTINGS");
				startActivity(it);
			}
		} catch(Exception e) {
			AppLog.logThrowable(e);
			if(activity!=null && e.getMessage()!=null) {
				Toasts.showToastDuration(activity, e.getMessage(), 0);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolved from resources on each create, so the chat prefix follows the current locale.
		senderName=getString(R.string.server);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView=inflater.inflate(R.layout.wifi_server_act2, null);
		bindViews(mainView);
		setupAdapter();
		createUiHandler();
		// The buttons start disabled until a client connects or refreshStatus finds one.
		disableButtons();
		return mainView;
	}

	private void setupAdapter() {
		transferAdapter=new TransferListAdapter(activity);
		messageList.setAdapter(transferAdapter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops any running scan so it does not go on sending after the views are gone.
		if(folderScanTask!=null) {
			folderScanTask.stopTask();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void onConnectStart(ClientConnection connection) {
		
	}
	
	public void onConnectEnd(ClientConnection connection) {
		
	}

	/**
	 * Only one client is tracked. The previous connection is disconnected, with any error logged,
	 * before the welcome is sent and the new connection is stored. The status row uses index -1
	 * and the connection's host as its sender.
	 */
	public void onClientConnected(ClientConnection connection) {
		if(currentConnection!=null) {
			try {
				currentConnection.disconnect();
			}catch(Exception e) {
				AppLog.logThrowable(e);
			}
		}
		
		ServerService.getInstance().sendWelcome(connection);

		currentConnection=connection;
		
		enableButtons();
					
		addMessage(-1,connection.getServerHost(),getString(R.string.connected));
	}
	
	/**
	 * The row text is senderName, ": " and the message. For example, "Server" and "hi" give
	 * "Server: hi". The list then scrolls to the last row.
	 */
	public void addMessage(int index,String senderName,String message) {
		ReceivedFile item=new ReceivedFile(index, senderName+": "+message);
		transfers.add(item);
		transferAdapter.notifyDataSetChanged();
		messageList.setSelection(transferAdapter.getCount()-1);
	}

	/**
	 * fileLength goes into total, received into current, and percent
	 * is used directly as the percentage. Items are matched by packet timestamp, and new ones are
	 * also given to the receive list.
	 */
	public void updateProgress(TransferEvent parent, int fileLength, int received, final int percent) {
		// Only IncomingFilePacket events are handled; any other event is ignored.
		if(parent instanceof IncomingFilePacket) {
			IncomingFilePacket packet=(IncomingFilePacket)parent;
			ReceivedFile item=null;
			Iterator it=transfers.iterator();
			while(it.hasNext()) {
				ReceivedFile item2=(ReceivedFile) it.next();
				// Uses the first row whose timestamp equals the packet's timestamp.
				if(item2.timestamp==packet.getTimestamp()) {
					item=item2;
					break;
				}
			}
			int progress=percent;
			// A new incoming row is also handed to the receive list fragment when the activity has
			// one.
			if(item==null) {
				item=new ReceivedFile(packet.file.getAbsolutePath(), fileLength, received, progress, packet.getTimestamp());
				transfers.add(item);
				ReceivedFileListFragment f=activity.receiveFragment;
				if(f!=null) {
					f.addReceivedFile(item);
				}
			}
			item.total=fileLength;
			item.current=received;
			item.progress=progress;
			item.isOpenable=true;
			// isFinished marks a finished transfer, which unblocks the clear button.
			if(item.progress>=100) {
				item.isFinished=true;
			}
			transferAdapter.notifyDataSetChanged();
			messageList.setSelection(transferAdapter.getCount()-1);
		} 
	}

	/**
	 * Handles only IncomingFileAck events, matching a row by comparing the ack's transfer id with
	 * the row timestamp. A matched row takes the path of the file now being received.
	 */
	public void updateDownload(TransferEvent packet, long fileCount, long fileIndex, long fileSize, long received) {
		if(packet instanceof IncomingFileAck) {
			IncomingFileAck ack=(IncomingFileAck)packet;
			ReceivedFile item=null;
			Iterator it=transfers.iterator();
			while(it.hasNext()) {
				ReceivedFile item2=(ReceivedFile) it.next();
				if(item2.timestamp==ack.getTransferId()) {
					item=item2;
					// also update path
					item.path=ack.file.getAbsolutePath();
					item.file=new File(item.path);
					item.paths.add(item.path);
					break;
				}
			}
			
			int progress=0;
			if(fileSize>0) {
				// This is received divided by fileSize, times 100. For example, received 250
				// and fileSize 1000 give 25. A zero fileSize leaves it at 0.
				progress=(int)((double)received/(double)fileSize*100);
			}
			int totalProgress=0;
			if(fileCount>0) {
				// For example, fileIndex 3 and fileCount 4 give 75. This goes into overallPercent for
				// the second bar.
				totalProgress=(int)((double)fileIndex/(double)fileCount*100);
			}
			
			// As in updateProgress, a new row is also given to the receive list fragment.
			if(item==null) {
				item=new ReceivedFile(ack.file.getAbsolutePath(), fileSize, received, progress, ack.getTransferId());
				transfers.add(item);
				ReceivedFileListFragment f=activity.receiveFragment;
				if(f!=null) {
					f.addReceivedFile(item);
				}
			}
			item.total=fileSize;
			item.current=received;
			item.progress=progress;
			item.itemCount=(int)fileCount;
			item.itemsDone=(int)fileIndex;
			item.overallPercent=totalProgress;
			item.isOpenable=true;
			
			// Finished only when both the size pair and the file pair match.
			if(received==fileSize && fileIndex==fileCount) {
				item.isFinished=true;
			}
			transferAdapter.notifyDataSetChanged();
			messageList.setSelection(transferAdapter.getCount()-1);
		}
	}

	/**
	 * Handles only FileSendRequest events. A row is matched by identity between its owner and the
	 * request's parentTask, which is the task stored when the send started, and the row then takes
	 * the path of the file now being sent.
	 */
	public void updateUpload(OutgoingPacket packet, long fileCount, long fileIndex, final long fileSize, final long sent) {
		if(packet instanceof FileSendRequest) {
			FileSendRequest request=(FileSendRequest)packet;
			ReceivedFile item=null;
			Iterator it=transfers.iterator();
			while(it.hasNext()) {
				ReceivedFile item2=(ReceivedFile) it.next();
				if(item2.owner==request.parentTask) {
					item=item2;
					// also update path
					item.path=request.file.getAbsolutePath();
					item.file=new File(item.path);
					break;
				}
			}
			
			int progress=0;
			if(fileSize>0) {
				progress=(int)((double)sent/(double)fileSize*100);
			}
			int totalProgress=0;
			if(fileCount>0) {
				totalProgress=(int)((double)fileIndex/(double)fileCount*100);
			}
			
			// Without a matching row, for example after the list was cleared, a new row is added,
			// keyed by the packet's timestamp and given no owner here.
			if(item==null) {
				item=new ReceivedFile(request.file.getAbsolutePath(), fileSize, sent, progress,packet.getTimestamp());
				transfers.add(item);
			}
			item.total=fileSize;
			item.current=sent;
			item.progress=progress;
			item.isOpenable=false;
			item.itemCount=(int)fileCount;
			item.itemsDone=(int)fileIndex;
			item.overallPercent=totalProgress;
			
			// Removing any pending message before posting leaves at most one refresh queued, so a
			// burst of upload progress calls causes one redraw.
			uiHandler.removeMessages(0);
			uiHandler.sendEmptyMessage(0);
	        messageList.setSelection(transferAdapter.getCount()-1);
	        // On the final byte of the final file, the row is marked finished and the upload
	        // button goes back to its send label.
	        if(sent==fileSize && fileIndex==fileCount) {
	        	item.isFinished=true;
	        	uploadButton.setText(R.string.file_upload);
	        }
		} 
	}

	/**
	 * Syncs the UI with the service. When it is running, it shows the stop label, local IP and
	 * running status, and with clients it enables the buttons, registers the activity as listener
	 * and adopts the last listed client if none is set. When stopped, it shows the start label and
	 * disables the buttons. The Wi-Fi state is then applied last, so Wi-Fi being off always leaves
	 * the buttons disabled.
	 */
	public void refreshStatus() {
		WifiManager wifiManager=(WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int wifiStateOrdinal=wifiManager.getWifiState();
		String wifiState="?";
		if(ServerService.isRunning()) {
			startStopButton.setText(R.string.stop_server);
		
			InetAddress addr=NetworkUtil.getLocalAddress(activity);
			if(addr!=null) {
				if(ServerService.getInstance()!=null) {
					ipAddressView.setText("My IP: "+addr.getHostAddress());
				} else {
					ipAddressView.setText("myIp: "+addr.getHostAddress());
				}
			} else {
				ipAddressView.setText(R.string.cant_get_url);
			}
			serverStatusView.setText(R.string.running);

			if(ServerService.hasConnectedClients()) {
				enableButtons();
				if(ServerService.getInstance()!=null) {
					ServerService.getInstance().setListener(activity);	
				}
				if(currentConnection==null) {
					// Holding the Vector's lock makes the size check and the read of the last
					// element see the same contents.
					Vector vec=ServerService.getInstance().getClients();
					synchronized(vec) {
		        	if(vec.size()>0) {
		        		currentConnection=(ClientConnection)vec.get(vec.size()-1);
		        	}
					}
				}
				
				activity.setLoadingState(AppContext.isEnabled());
			}
			if(TextUtils.isEmpty(AppContext.getLabel())==false) {
				activity.setSubtitleText(getString(R.string.accesskey)+": "+AppContext.getLabel());
			}
		} else {
			ipAddressView.setText(R.string.no_url_yet);
			serverStatusView.setText(R.string.stopped);
            startStopButton.setText(R.string.start_server);
            disableButtons();
		}
		
		// Any state other than disabled or enabled, such as a transition, shows the waiting text
		// and counts as off.
		switch(wifiStateOrdinal) {
			case WifiManager.WIFI_STATE_DISABLED:{
				wifiState=getString(R.string.disabled);
				wifiEnabled=false;
			}break;
			
			case WifiManager.WIFI_STATE_ENABLED:{
				wifiState=getString(R.string.enabled);
				wifiEnabled=true;
			}break;
			
			default:{
				wifiState=getString(R.string.waiting);
				wifiEnabled=false;
			}
		}
		wifiStatusView.setText(wifiState);
		wifiToggle.setChecked(wifiEnabled);
		if(wifiEnabled==false) {
			disableButtons();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume refreshes the status, since the service may have started, stopped or gained
		// clients while the fragment was hidden.
		refreshStatus();
	}
	
	/**
	 * FileUtils2 returns a type code and fills ext with the extension. The exact code 32 is
	 * checked first, then the group given by the mask, then exact codes within the other groups.
	 * Group 80 opens nothing. Example: 97 masks to 96 and opens as plain text, 98 masks to 96 and
	 * opens as an office file, and 82 masks to 80 and does nothing.
	 */
	private void openFile(File f) {
		StringBuilder ext=new StringBuilder();
		int fileType=FileUtils2.getFileTypeAndExtension(f, ext);
		if(fileType==32) {
			FileIntentUtils.openFlashFile(activity, f, true);
			return;
		}

		// the upper four bits give the type group
		int fType=fileType & 0xf0;
		if(fType==16) {
			FileIntentUtils.openImage(activity, f, true);
		} else if(fType==48) {
			FileIntentUtils.openAudioFile(activity, f, true);
		} else if(fType==64) {
			FileIntentUtils.openVideo(activity, f, true);
		} else if(fType!=80) {
			if(fileType==96 || fileType==97) {
				FileIntentUtils.openTextPlain(activity, f, true);
			} else if(fType==96) {
				FileIntentUtils.openOfficeFile(activity, f, fileType, true);
			} else if(fileType==33) {
				FileIntentUtils.openPdf(activity, f, true);
			} else if(fileType==35) {
				FileIntentUtils.openApkInstaller(activity, f,false);
			} else if(fileType==36) {
				FileIntentUtils.openFile(activity, f, false);
			} else {
				// maybe code file
				String extString=ext.toString();
				if(FileIntentUtils.isCodeFile(extString)) {
					FileIntentUtils.openTextPlain(activity, f, true);
				} else {
					FileIntentUtils.openWithChooser(activity, f, false);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		if(resCode==Activity.RESULT_OK) {
			switch(reqCode) {
				case 1: 
				case 2: 
				case 3: 
				case 4:
				case 5: {
					String[] paths=data.getStringArrayExtra("extra_select_files");
			        if(paths!=null && paths.length>0) {
			        	ArrayList list=new ArrayList();
			        	for(int i=0;i<paths.length;i++) {
			        		list.add(new File(paths[i]));
			        	}
			        	sendFiles(list);
			        }
				}break;
				case 6: {
					String dirPath=data.getExtras().getString("DIRPATH");
					File dir=new File(dirPath);
					// The directory must exist, be a directory and be readable, or no scan starts.
					// Any running scan is stopped before the new one replaces it.
					if(dir.exists() && dir.isDirectory() && dir.canRead()) {
						if(folderScanTask!=null) {
							folderScanTask.stopTask();
						}
						folderScanTask=new FolderScanTask();
						folderScanTask.startTask(new File[]{dir});
					}
				} 
			}
		}
	}
}
