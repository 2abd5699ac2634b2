/*
 * Runs the client side of a Wi-Fi transfer session. It starts and stops ClientService through a
 * connect dialog, sends chat text, and uploads picked files, basket entries or a whole folder.
 * Every message and transfer is a ReceivedFile row in the transfers vector, which TransferAdapter
 * renders. The progress callbacks update those rows, finding them by timestamp, transfer id or
 * owner task. Each upload first appends a placeholder row whose owner is the returned
 * MultiFileSendTask, so later upload progress finds that row by owner. The texts of
 * startStopButton and fileUpdateButton act as mode flags, and refreshStatus, upload start, cancel
 * and upload completion switch them.
 */
package app.pribeno;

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
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.renvanix.ClientActivity3;
import com.renvanix.ClientService;
import com.renvanix.album.CustomGalleryActivity;
import com.renvanix.apk.CustomApkActivity;
import com.renvanix.audio.CustomAudioActivity;
import com.renvanix.basket.BasketActivity;
import com.renvanix.tutorial.TutorialActivity;
import com.renvanix.video.CustomVideoActivity;

import transfer.AppContext;
import transfer.TransportPaths;

import app.transfer.ReceivedFile;

import app.transfer.packet.FileSendRequest;
import app.transfer.packet.IncomingFileAck;
import app.transfer.packet.IncomingFilePacket;
import app.transfer.packet.MultiFileSendTask;
import app.transfer.packet.OutgoingPacket;
import app.transfer.packet.TransferEvent;

import app.filelist.BaseFragment;

import app.ftp.command.FtpEntry;

import util.queue.NetworkUtil;

import text.DelimitedList;

import callback.BiCallback;
import callback.ResultCallback;

import java.io.File;
import java.net.InetAddress;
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

public class PribeNoFragment extends BaseFragment implements View.OnClickListener {
	private final String logTag = "PribeNo";
	/**
	 * Host activity, cast in onAttach and used by most methods for dialogs, services, loading
	 * indicators and receiveFragment, so the fragment must be attached to a ClientActivity3 before
	 * any view or callback runs.
	 */
	private ClientActivity3 activity;
	private ProgressDialog progressDialog = null;


	private TextView ipAddressText;
	private TextView serverStatusText;
	private TextView wifiStatusText;
	private Button startStopButton;
	private Button sendButton;
	private Button fileUpdateButton;
	private Button clearTextButton;
	private EditText inputEdit;
	private ListView messageList;

	private ToggleButton wifiSettingButton;
	private ViewGroup basketLayout;
	private ViewGroup helpLayout;

	/**
	 * Built in createHandler during onCreateView with no Looper argument, so it posts to the
	 * thread that created it; only message 0 is handled, as a list refresh.
	 */
	private Handler handler;
	/**
	 * Holds the Wi-Fi state last read by refreshStatus: true only for WIFI_STATE_ENABLED, false
	 * for disabled and for every transitional state.
	 */
	private boolean wifiEnabled = false;


	/**
	 * The folder walk in progress, if any; a new folder pick stops the old task before replacing
	 * it, and onDestroyView stops it too.
	 */
	private FileScanTask scanTask;
	
	private TransferAdapter adapter;
	/**
	 * Every list row as a ReceivedFile, in display order. The adapter reads this vector directly,
	 * so each change here is followed by notifyDataSetChanged, either called directly or through
	 * handler message 0.
	 */
	private Vector transfers = new Vector();
	

	/**
	 * Opens a folder browser rooted at external storage. callback gets a File only when the dialog
	 * returns at least one path, the fragment is still available and the first path is a
	 * directory. Otherwise callback never runs, and an exception while building the dialog is only
	 * logged.
	 */
	private void pickFolder(final ResultCallback callback) {
        try {
            String initPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            final String title = getString(R.string.fav_select_folder);
            CmdBrowserDialog.createDialogWithDbText(activity, title, initPath, 30, "", getString(R.string.open_btn), true, false, new ResultCallback() {
                @Override
                public void run(Object result) {
                    // The browser reports an Object; this bridges it to the typed overload below,
                    // so the result must be a String array or the cast throws.
                    run((String[]) result);
                }

                public void run(String[] params) {
                    if (params != null && params.length >= 1 && !isUnavailable()) {
                        File selectedDir = new File(params[0]);
                        if (selectedDir.isDirectory()) {
                            callback.run(selectedDir);
                        }
                    }
                }
            });
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

	/**
	 * Asks whether to upload the basket or to pick files: the positive button sends the basket at
	 * once, and the negative one moves on to showMediaTypeDialog.
	 */
	private void showUploadChooser() {
		String title = getString(R.string.which_type);
		String msg = getString(R.string.msg_select_type_for_upload);

		new RoundCornerAlertDialogBuilder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.basket),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								ArrayList<File> fileList = new ArrayList<File>();
								SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
								// Each key holds one basket category as paths joined by "||"; a
								// missing key yields the default and is skipped by the length
								// check below.
								String[] prefKeys = new String[]{"pref_img_files_key",
										"pref_audio_files_key",
										"pref_video_files_key",
										"pref_apk_files_key",
										"pref_inner_files_key"};
								for (String prefKey : prefKeys) {
									String val = mPrefs.getString(prefKey, "");
									if (val.length() > 0) {
										DelimitedList list = new DelimitedList(
												val, "||");
										// Entries that are blank after trimming are dropped, and
										// no existence check is made, so every listed path goes to
										// the service as it stands.
										for (int i = 0; i < list.size(); i++) {
											String filePath = list.get(i)
													.trim();
											if (filePath.length() == 0)
												continue;
											File file = new File(filePath);
											fileList.add(file);
										}
									}
								}

								if (fileList.size() == 0) {
									Toasts.showToastDuration(activity,
											"There is no file in basket", 0);
									return;
								}

								// Same start sequence as uploadFiles: a non-null task flips the
								// button into cancel mode and appends a zeroed placeholder row
								// owned by the task, which onUploadProgress later finds by
								// comparing owner with the packet's parentTask.
								MultiFileSendTask task = ClientService.getInstance()
										.sendFiles(fileList);
								if (task != null) {
									fileUpdateButton.setText(R.string.cancel);

									ReceivedFile rf = new ReceivedFile(task.file.getAbsolutePath(),
											0L, 0L, 0, task.getTimestamp());
									rf.owner = task;
									transfers.add(rf);
									adapter.notifyDataSetChanged();
									messageList.setSelection(adapter.getCount() - 1);
								}
							}
						})
				.setNegativeButton(getString(R.string.file),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								showMediaTypeDialog();
							}
						}).create().show();
	}

	/**
	 * Offers six sources by list index. Indexes 0 to 3 start picker activities with request codes
	 * 1 to 4, whose results come back through onActivityResult. Index 4 browses files in a dialog,
	 * and index 5 picks a folder to scan.
	 */
	private void showMediaTypeDialog() {
		String[] items = {getString(R.string.image),
				getString(R.string.music),
				getString(R.string.video),
				getString(R.string.application),
				getString(R.string.file),
				getString(R.string.folder)};
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
		builder.setTitle("Media Types");
		builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						switch (which) {
							case 0: {
								//image
								Intent intent = new Intent(
										activity,
										CustomGalleryActivity.class);
								startActivityForResult(intent, 1);
								break;
							}
							case 1: {
								//audio
								Intent intent = new Intent(
										activity,
										CustomAudioActivity.class);
								startActivityForResult(intent, 2);
								break;
							}
							case 2: {
								//video
								Intent intent = new Intent(
										activity,
										CustomVideoActivity.class);
								startActivityForResult(intent, 3);
								break;
							}
							case 3: {
								//apk
								Intent intent = new Intent(
										activity,
										CustomApkActivity.class);
								startActivityForResult(intent, 4);
								break;
							}
							case 4: {
								// The browser starts in the transfer directory. Each FtpEntry name
								// is used as a full path, and only existing regular files are
								// kept, so a selection that holds only folders uploads nothing and
								// shows no message.
								String rootPath = TransportPaths.transportDir;
								// other file
								SelectFileBrowserDialog.createAndShow(
										activity,
										getString(R.string.msg_select_file),
										rootPath,
										14,
										new File("/"), false,
										new BiCallback() {
											@Override
											public void onResult(Object selected, Object etcMessage) {
												onFilesSelected((FtpEntry[]) selected, (String) etcMessage);
											}

											public void onFilesSelected(
													FtpEntry[] arr,
													String etcMessage) {
												if (arr != null) {
													if (isUnavailable())
														return;

													if (arr.length < 1) {
														Toasts.showToastDuration(
																activity,
																getString(R.string.msg_noselect_file),
																0);
													} else {
														ArrayList<File> fileList = new ArrayList<File>();
														for (int i = 0; i < arr.length; ++i) {
															File file = new File(
																	arr[i].getName());
															if (file.isFile()
																	&& file.exists()) {
																fileList.add(file);
															}
														}
														if (fileList.size() > 0) {
															uploadFiles(fileList);
														}
													}
												}
											}
										});
								break;
							}
							case 5:
								// A folder is scanned only if it exists, is a directory and is
								// readable. A running scan is stopped first, so its cancelled flag
								// ends its walk and keeps it from sending.
								pickFolder(new ResultCallback(){
									public void onFolderPicked(File folder) {
										if (folder != null && folder.exists() && folder.isDirectory() && folder.canRead()) {
											if (scanTask != null) {
												scanTask.stopTask();
											}
											scanTask = new FileScanTask();
											scanTask.startTask(new File[]{folder});
										}
									}

									@Override
									public void run(Object result) {
										onFolderPicked((File) result);
									}
								});
								break;
						}
					}
				});
		builder.show();
	}
	
	/**
	 * Only shows an alert when Wi-Fi is off. When the service is not running it shows the
	 * access-key dialog. In either case it then toasts the download folder once the dialog is
	 * shown, without waiting for it to be confirmed.
	 */
	private void showConnectDialog() {

		if (NetworkStatus.getInstance().isWifiEnabled(activity)==false) {
			activity.showAlertDialog(getString(R.string.notice_caption),
					getString(R.string.wifi_not_enable));
			return;
		}

		if (!ClientService.isRunning()) {
			InetAddress wifiIp = NetworkUtil.getIpAddress(activity);
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String serverAddress = mPrefs.getString("pref_input_server_addr", "");

            AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
            builder.setTitle(getString(R.string.accesskey));
            builder.setMessage(getString(R.string.msg_input_access_key));
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.wifi_client_input_access, null);
            final EditText accesskeyEdit = (EditText)v.findViewById(R.id.accessKeyEd);
            final EditText serverAddrEd = (EditText)v.findViewById(R.id.serverIpEd);
            builder.setView(v);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The key must be exactly 6 characters after trimming, so " ab12cd " passes as
                    // "ab12cd". A wrong length or an empty address just returns; the dialog still
                    // closes, as AlertDialog buttons do, and the user must reopen it.
                    final String accessKey = accesskeyEdit.getText().toString().trim();
                    if (accessKey.length()!=6) {
                        //must be 6 characters
                        String msg = getString(R.string.invalid_access_key);
                        Toasts.showToastDuration(activity, msg, 0);
                        return;
                    }
                    final String svrAddr = serverAddrEd.getText().toString().trim();
                    if (svrAddr.length()==0) {
                        return;
                    }

                    // The key is stored in AppContext first, and the intent reads it back from
                    // there, so the service gets the same key the app keeps.
                    AppContext.setLabel(accessKey);
                    activity.setProgressBarIndeterminateVisibility(true);
                    activity.warnIfNoExternalStorage();

                    // Rows from any earlier session are dropped before the new connection starts.
                    transfers.clear();
                    adapter.notifyDataSetChanged();

                    Intent intent = new Intent(activity, ClientService.class);
                    intent.putExtra("intent_access_key", AppContext.getLabel());
                    intent.putExtra("intent_server_addr_key", svrAddr);
                    activity.startService(intent);

                    // The address is saved only after a valid start. Next time it prefills the
                    // address field, which also skips the network-prefix prefill below.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    editor.putString("pref_input_server_addr", svrAddr);
                    editor.apply();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // The dialog is created before the editor listeners so they can reach its positive
            // button; getButton can return null while the dialog is not shown, hence the null
            // checks.
            final AlertDialog dlg = builder.create();

            accesskeyEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Pressing done in either field clicks the positive button and so runs the same
            // validation; returning false leaves the default editor handling in place.
            accesskeyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId== EditorInfo.IME_ACTION_DONE){
                        Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (btn!=null) {
                            btn.performClick();
                        }
                        return false;
                    }
                    return false;
                }
            });

            serverAddrEd.setImeOptions(EditorInfo.IME_ACTION_DONE);
            serverAddrEd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId== EditorInfo.IME_ACTION_DONE){
                        Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (btn!=null) {
                            btn.performClick();
                        }
                        return false;
                    }
                    return false;
                }
            });

            //set default address
            if (TextUtils.isEmpty(serverAddress)==false) {
                serverAddrEd.setText(serverAddress);
            }

            serverAddrEd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
            //prefill the network prefix of this device's address
            if (wifiIp!=null && TextUtils.isEmpty(serverAddress)) {
                String address = wifiIp.getHostAddress();
                if (TextUtils.isEmpty(address)==false) {
                    int index = address.lastIndexOf('.');
                    if (index > 0) {
                        if (index+1 < address.length()) {
                            serverAddrEd.setText(address.substring(0, index + 1));
                            serverAddrEd.setSelection(serverAddrEd.length());
                        }
                    }
                }
            }

            dlg.show();
		}

        // Runs whether or not the dialog was shown, so pressing start while the service already
        // runs still reports the download folder.
        String pathInfo = String.format(getString(R.string.msg_download_folder), TransportPaths.transportDir);
        Toasts.showToastDuration(activity, pathInfo, 0);
	}
		
	/**
	 * Hands the files to the service. A null task means nothing started, and the list stays as it
	 * is. Otherwise the button switches to cancel mode, and a placeholder row owned by the task is
	 * appended and scrolled to.
	 */
	private void uploadFiles(ArrayList<File> fileList) {
		MultiFileSendTask task = ClientService.getInstance().sendFiles(fileList);
		if (task != null) {
			fileUpdateButton.setText(R.string.cancel);
			
			ReceivedFile rf = new ReceivedFile(task.file.getAbsolutePath(), 0L, 0L, 0, task.getTimestamp());
			rf.owner = task;
			transfers.add(rf);
			adapter.notifyDataSetChanged();
			messageList.setSelection(adapter.getCount() - 1 );		
		}
	}

	/**
	 * Looks up and wires the controls, so it must run before setupAdapter and before any method
	 * that touches these fields; all clicks go to this fragment's onClick.
	 */
	private void bindViews(View layout) {
		startStopButton = (Button) layout.findViewById(R.id.start_stop_button);
		wifiSettingButton = (ToggleButton) layout.findViewById(R.id.wifiSettingBtn);
		basketLayout = (ViewGroup) layout.findViewById(R.id.basketLayout);
		helpLayout = (ViewGroup) layout.findViewById(R.id.helpLayout);

		inputEdit = (EditText) layout.findViewById(R.id.inputEdit);
		sendButton = (Button) layout.findViewById(R.id.sendBtn);
		fileUpdateButton = (Button) layout.findViewById(R.id.fileUpdateBtn);
		fileUpdateButton.setOnClickListener(this);
		clearTextButton = (Button) layout.findViewById(R.id.clearTextBtn);

		ipAddressText = (TextView) layout.findViewById(R.id.ip_address);
		serverStatusText = (TextView) layout.findViewById(R.id.server_status);
		wifiStatusText = (TextView) layout.findViewById(R.id.wifi_status);
		messageList = (ListView)layout.findViewById(R.id.messageList);
		startStopButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		clearTextButton.setOnClickListener(this);
		basketLayout.setOnClickListener(this);
		helpLayout.setOnClickListener(this);
		wifiSettingButton.setOnClickListener(this);

		ImageView selfAdIv = (ImageView) layout.findViewById(R.id.selfAdIv);
		selfAdIv.setVisibility(View.GONE);
	}
	
	/**
	 * Message 0 refreshes the list; while the activity is finishing the refresh is skipped.
	 */
	private void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message aMessage) {
				super.handleMessage(aMessage);
				if (activity.isFinishing())
					return;

				switch(aMessage.what) {
				case 0:
					adapter.notifyDataSetChanged();
					break;
				}
			}
		};
	}


	/**
	 * Dispatches on the type code from FileUtils2. The code 32 is tested as a whole, then the high
	 * nibble picks a group, and inside the remaining groups exact codes are tested before the
	 * fallbacks. For example 97 has group 96 and is caught by the exact 96/97 test, so it opens as
	 * plain text. Any other group-96 code goes to openOfficeFile together with its code.
	 */
	private void openFile(File file) {
		StringBuilder outExt = new StringBuilder();
		int ftype = FileUtils2.getFileTypeAndExtension(file, outExt);
		if (ftype == 32) {
			FileIntentUtils.openFlashFile(activity, file, true);
		} else {
			// the high nibble of the type code selects the file group
			int group = ftype & 0xf0;
			if (group == 16) {
				FileIntentUtils.openImage(activity, file, true);
			} else if (group == 48) {
				FileIntentUtils.openAudioFile(activity, file, true);
			} else if (group == 64) {
				FileIntentUtils.openVideo(activity, file, true);
			} else if (group != 80) {
				if (ftype == 96 || ftype == 97) {
					FileIntentUtils.openTextPlain(activity, file, true);
				} else if (group == 96) {
					FileIntentUtils.openOfficeFile(activity, file, ftype, true);
				} else if (ftype == 33) {
					FileIntentUtils.openPdf(activity, file, true);
				} else if (ftype == 35) {
					FileIntentUtils.openApkInstaller(activity, file, false);
				} else if (ftype == 36) {
					FileIntentUtils.openFile(activity, file, false);
				} else {
					if (FileIntentUtils.isCodeFile(outExt.toString())) {
						FileIntentUtils.openTextPlain(activity, file, true);
						return;
					}
					//try open-chooser
					FileIntentUtils.openWithChooser(activity, file, false);
				}
			}
		}
	}
	
	/**
	 * Needs messageList, so bindViews must run first.
	 */
	private void setupAdapter() {
		adapter = new TransferAdapter(activity);
		messageList.setAdapter(adapter);	
	}
	
	/**
	 * Disables input elements
	 */
	public void disableInputs() {
		sendButton.setEnabled(false);
		fileUpdateButton.setEnabled(false);
	}

	/**
	 * Enables input elements
	 */
	public void enableInputs() {
		sendButton.setEnabled(true);
		fileUpdateButton.setEnabled(true);
	}
	
	/**
	 * Adds client message into the list and sets selection to the last
	 * item.
	 * 
	 * @param username
	 * @param message
	 */
	public void addMessage(int index, String username, String message) {
		// Message rows keep the given index; their view type is always 0.
		ReceivedFile msg = new ReceivedFile(index, username + ": " + message);
		transfers.add(msg);
		adapter.notifyDataSetChanged();
		messageList.setSelection(adapter.getCount() - 1 );
	}

	public void onStatusMessage(String status, int fileCount) {
		
	}

	/**
	 * Only IncomingFilePacket events count. The row is found by timestamp. The first event for a
	 * file creates the row and also passes it to the activity's receiveFragment, if present, so
	 * both fragments hold the same ReceivedFile object.
	 */
	public void onFileProgress(TransferEvent aEvent, int fileLength, int received, int percent) {
		if (aEvent instanceof IncomingFilePacket) {
			IncomingFilePacket packet = (IncomingFilePacket) aEvent;

			ReceivedFile rf = null;
			Iterator i = transfers.iterator();
			while (i.hasNext()) {
				ReceivedFile tmp = (ReceivedFile) i.next();
				if (tmp.timestamp == packet.getTimestamp()) {
					rf = tmp;
					break;
				}
			}
			
			if (rf == null) {
				rf = new ReceivedFile(packet.file.getAbsolutePath(), fileLength, received, percent, packet.getTimestamp());
				transfers.add(rf);

				TransferListener fragment = activity.receiveFragment;
				if (fragment!=null) {
					fragment.addTransfer(rf);
				}
			}

			// Values are copied as given. A percent of 100 or more marks the row finished, and
			// isOpenable lets the adapter show the open button once progress reaches 100.
			rf.total = fileLength;
			rf.current = received;
			rf.progress = percent;
			rf.isOpenable = true;
			if (percent>=100) {
				rf.isFinished = true;
			}
			
			adapter.notifyDataSetChanged();
			messageList.setSelection(adapter.getCount() - 1 );
		}
	}

	/**
	 * Matches a row whose timestamp equals the ack's transfer id. A matched row takes the ack's
	 * current file as its path and appends it to paths, which is the list the open button offers,
	 * so a multi-file download collects the paths it reports.
	 */
	public void onDownloadProgress(TransferEvent aEvent, long fileCount,
			long fileIndex, long fileSize, long received) {
		if (aEvent instanceof IncomingFileAck) {
			IncomingFileAck packet = (IncomingFileAck) aEvent;
			
			ReceivedFile rf = null;
			Iterator i = transfers.iterator();
			while (i.hasNext()) {
				ReceivedFile tmp = (ReceivedFile) i.next();
				if (tmp.timestamp == packet.getTransferId()) {
					rf = tmp;
					rf.path = packet.file.getAbsolutePath();
					rf.file = new File(rf.path);
					rf.paths.add(rf.path);
					break;
				}
			}			
			int progress = 0;
			if (fileSize>0) {
				// Percent of fileSize that received has reached, e.g. received 500 of fileSize 2000
				// gives 25. fileSize is 0 before anything is known, and the guard leaves progress at
				// 0.
				progress = (int) ( ( ((double)received)/((double)fileSize) )*100 );
			}
			int overallPercent = 0;
			if (fileCount>0) {
				// Share of items finished, e.g. fileIndex 3 of fileCount 4 gives 75.
				overallPercent = (int) ( ((double)fileIndex)/((double)fileCount)*100 );
			}
			// A row created here is shared with receiveFragment, as in onFileProgress.
			if (rf == null) {
				rf = new ReceivedFile(packet.file.getAbsolutePath(), fileSize, received, progress, packet.getTransferId());
				transfers.add(rf);
				
				TransferListener fragment = activity.receiveFragment;
				if (fragment!=null) {
					fragment.addTransfer(rf);
				}
			}
			rf.total = fileSize;
			rf.current = received;
			rf.progress = progress;
			rf.isOpenable = true;
			// The adapter reads these fields under these names. itemCount holds the item total
			// and itemsDone the items done, shown as "[done/total]" once the total is above 1.
			// overallPercent holds the overall percent used by the second progress bar.
			rf.itemCount = (int)fileCount;
			rf.itemsDone = (int)fileIndex;
			rf.overallPercent = overallPercent;
			// Finished only when both the bytes and the item count are complete. isFinished then
			// marks the row as no longer active, which lets the clear button empty the list.
			if (received==fileSize && fileIndex==fileCount) {
				rf.isFinished = true;
			}
			adapter.notifyDataSetChanged();
			messageList.setSelection(adapter.getCount() - 1 );
		}
	}
	
	/**
	 * Finds the placeholder row by owner task, because upload rows are created with the task as
	 * owner before any progress arrives. Without a match, a new row with no owner is made, and
	 * both the cancel logic and the clear logic pass over it.
	 */
	public void onUploadProgress(OutgoingPacket aEvent, long fileCount,
			long fileIndex, long fileSize, long sent) {
		if (aEvent instanceof FileSendRequest) {
			FileSendRequest packet = (FileSendRequest) aEvent;
			
			ReceivedFile rf = null;
			Iterator i = transfers.iterator();
			while (i.hasNext()) {
				ReceivedFile tmp = (ReceivedFile) i.next();
				if (tmp.owner == packet.parentTask) {
					rf = tmp;
					rf.path = packet.file.getAbsolutePath();
					rf.file = new File(rf.path);
					break;
				}
			}
			int progress = 0;
			if (fileSize>0) {
				// Same percent as on download, e.g. sent 750 of fileSize 1000 gives 75.
				progress = (int) ( ( ((double)sent)/((double)fileSize) )*100 );
			}
			int overallPercent = 0;
			if (fileCount>0) {
				overallPercent = (int) ( ((double)fileIndex)/((double)fileCount)*100 );
			}
			
			if (rf == null) {
				rf = new ReceivedFile(packet.file.getAbsolutePath(), fileSize, sent, progress, aEvent.getTimestamp());
				transfers.add(rf);
			}
			rf.total = fileSize;
			rf.current = sent;
			rf.progress = progress;
			// Upload rows are never openable, so the adapter labels them as uploads and never
			// shows their open button.
			rf.isOpenable = false;
			rf.itemCount = (int)fileCount;
			rf.itemsDone = (int)fileIndex;
			rf.overallPercent = overallPercent;

			// Removing a pending message 0 before sending a new one keeps at most one refresh
			// queued, so a burst of progress calls collapses into a single notifyDataSetChanged.
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
			
			messageList.setSelection(adapter.getCount() - 1 );
			// Completion needs both the bytes and the item counts to match; it then returns the
			// upload button to choose mode, so the next click offers a new upload.
			if (sent==fileSize && fileIndex==fileCount) {
				rf.isFinished = true;
				fileUpdateButton.setText(R.string.file_upload);
			}
		}
	}
	
	/**
	 * Rebuilds the status area from ClientService and the Wi-Fi state. Inputs are enabled only
	 * while the service runs and is connected. The Wi-Fi check comes last, so Wi-Fi that is not
	 * enabled disables them again. AppContext's enabled flag follows the connection and is passed
	 * on to activity.setBusy.
	 */
	public void refreshStatus() {
		WifiManager wM = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final int state = wM.getWifiState();
		
		if (ClientService.isRunning()) {
			startStopButton.setText(R.string.stop_server);
			InetAddress myIp = ClientService.getWifiIp();
			if (myIp!=null) {
				if (ClientService.getInstance()!=null) {
					StringBuilder sb = new StringBuilder();
					sb.append("My IP: ").append(myIp.getHostAddress()).append("\n");
					sb.append("Server IP: ").append(ClientService.getInstance().getServerAddress());
					ipAddressText.setText(sb.toString());
				} else {
					ipAddressText.setText("myIp: "+myIp.getHostAddress());
				}
			} else {
				ipAddressText.setText(R.string.cant_get_url);
			}
			serverStatusText.setText(R.string.running);

			if (ClientService.isConnected()) {
				enableInputs();

				if (ClientService.getInstance()!=null) {
					// Reattaches the activity as the service listener each time the status is
					// rebuilt while connected, which includes every onResume.
					ClientService.getInstance().setListener(activity);
				}
				AppContext.setEnabled(true);
			} else {
				AppContext.setEnabled(false);
			}
		} else {
			ipAddressText.setText(R.string.no_url_yet);
			serverStatusText.setText(R.string.stopped);
			startStopButton.setText(R.string.start_server);
			disableInputs();

			AppContext.setEnabled(false);
		}
		activity.setBusy(AppContext.isEnabled());

		switch(state) {
		case WifiManager.WIFI_STATE_ENABLED:
			wifiStatusText.setText(R.string.enabled);
			wifiEnabled = true;
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			wifiStatusText.setText(R.string.disabled);
			wifiEnabled = false;
			break;
		default:
			wifiStatusText.setText(R.string.waiting);
			wifiEnabled = false;
			break;
		}
		wifiSettingButton.setChecked(wifiEnabled);
		
		if (wifiEnabled==false) {
			disableInputs();
		}
 	}

	/**
	 * Only RESULT_OK results count. Codes 1 to 5 carry the selected paths in "extra_select_files",
	 * and each path is uploaded without an existence check; a missing or empty array uploads
	 * nothing. Code 6 carries a folder in "DIRPATH" and starts a scan, as the folder pick does.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				String[] fileArr = data.getStringArrayExtra("extra_select_files");
				if (fileArr!=null && fileArr.length>0) {
					ArrayList<File> fileList = new ArrayList<File>();
					for(int i=0; i<fileArr.length; ++i) {
						fileList.add(new File(fileArr[i]));
					}

					uploadFiles(fileList);
				}
				break;
			case 6: {
				//from cmdBrowser
				String path = data.getExtras().getString("DIRPATH");
				File folder = new File(path);
				if (folder.exists() && folder.isDirectory() && folder.canRead()) {
					if (scanTask != null) {
						scanTask.stopTask();
					}
					scanTask = new FileScanTask();
					scanTask.startTask(new File[]{folder});
				}
				break;
			}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Any other host activity type makes this cast throw.
		this.activity = (ClientActivity3)activity;
	}

	@Override
	public void onClick(View clickSource) {
		// The text of the start/stop button decides the action, and refreshStatus sets that text
		// from whether the service runs. Inputs are disabled first and come back only through
		// refreshStatus once a connection is found.
		if (startStopButton == clickSource) {
			disableInputs();
			
			Intent service = new Intent(activity, ClientService.class);
			String startWords = getString(R.string.start_server);
			String stopWords = getString(R.string.stop_server);
			
			String buttonText = startStopButton.getText().toString();
			if(buttonText.equals(startWords)) {
				showConnectDialog();
			} else if(buttonText.equals(stopWords)) {
				// Stopping clears the list and detaches the service listener before the service is
				// stopped.
				activity.setProgressBarIndeterminateVisibility(false);
				AppContext.setEnabled(false);

				transfers.clear();
				adapter.notifyDataSetChanged();

				if (ClientService.getInstance()!=null) {
					ClientService.getInstance().setListener(null);
				}

				activity.stopService(service);
			}  
		} else if(clickSource == fileUpdateButton) {
			if (ClientService.getInstance()!=null) {
				// The button text acts as the mode. file_upload means choose files; any other text
				// cancels every row that has an owner task and marks it cancelled.
				if (fileUpdateButton.getText().equals(getString(R.string.file_upload))) {
					showUploadChooser(); 
				} else {
					Iterator i = transfers.iterator();
					while (i.hasNext()) {
						ReceivedFile rf = (ReceivedFile) i.next();
						OutgoingPacket oP = rf.owner;
						if (oP!=null) {
							rf.isCancelled = true;
							oP.cancel();
						}
					}
					// The button returns to choose mode at once, without waiting for a progress
					// callback.
					fileUpdateButton.setText(R.string.file_upload);
				}
			}
		} else if(clickSource == sendButton) {
			// Sends the specified message.
			if (ClientService.getInstance()!=null) {
				String msg = inputEdit.getText().toString();
				// Empty text is not sent, and the field is cleared only after a send.
				if (msg.length() > 0) {
					ClientService.getInstance().sendMessage(AppContext.getRootPath(), msg); 
					inputEdit.setText("");
				}
			}
		} else if(clickSource == clearTextButton) {
			// keep the list while an upload is still running
			Iterator i = transfers.iterator();
			while (i.hasNext()) {
				ReceivedFile rf = (ReceivedFile) i.next();
				OutgoingPacket oP = rf.owner;
				if (oP!=null) {
					if (oP instanceof MultiFileSendTask) {
						if (rf.isFinished==false && rf.isCancelled==false) {
							return;
						}
					}
				}
			}
			
			transfers.clear();
			adapter.notifyDataSetChanged();
		} else if (clickSource == basketLayout) {
			Intent intent = new Intent(activity, BasketActivity.class);
			startActivity(intent);
		} else if (clickSource == helpLayout) {
			Intent intent = new Intent(activity, TutorialActivity.class);
			startActivity(intent);
		} else if (clickSource == wifiSettingButton) {
			startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are bound before the adapter uses messageList. Inputs start disabled until
		// onResume's refreshStatus finds a connection.
		View layout = inflater.inflate(R.layout.wifi_client_act2, null);
		bindViews(layout);
		setupAdapter();
		createHandler();
		
		disableInputs();
		activity.setBusy(false);
		
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Sets the scan's cancelled flag so its walk stops and it sends nothing.
		if (scanTask != null) {
			scanTask.stopTask();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Status is rebuilt on every resume, because the service and Wi-Fi state can change while
		// the fragment is paused.
		refreshStatus();		
	}

	/**
	 * Walks one folder in doInBackground, collecting the folder, its readable subfolders and its
	 * readable files. onPostExecute then passes the list to the service as one folder upload and
	 * adds its placeholder row. The cancelled flag set by stopTask is checked throughout the walk
	 * and again before sending.
	 */
	class FileScanTask extends CommonTask {
		private File rootFolder;
		private boolean cancelled = false;
		private boolean failed = false;
		private String errorMessage = "";
		private ArrayList foundFiles = new ArrayList();

		/**
		 * Depth first, each readable folder is added before its contents, so the list starts with
		 * the root, and unreadable entries are skipped without notice. A root holding file a and
		 * subfolder s with file b gives root, a, s, b, in the order listFiles returns.
		 */
		private void collectFiles(File folder, ArrayList list) {
			if (cancelled) return;

			if (folder.isDirectory()) {
				if (folder.canRead()) {
					list.add(folder); //add the folder itself into list

					File[] subF = folder.listFiles();
					if (subF != null && subF.length > 0) {
						for (int i = 0; i < subF.length; i++) {
							if (cancelled) return;

							if (subF[i].canRead()) {
								if (subF[i].isDirectory()) {
									collectFiles(subF[i], list);
								} else {
									list.add(subF[i]);
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Exceptions and OutOfMemoryError both set failed. errorMessage stays empty when the
		 * throwable has no message, and whatever was collected before the failure stays in
		 * foundFiles.
		 */
		protected Void scanFolder(File... params) {
			try {
				rootFolder = params[0];
				collectFiles(rootFolder, foundFiles);
			} catch (Exception ex) {
				failed = true;
				if (!TextUtils.isEmpty(ex.getMessage())) {
					errorMessage = ex.getMessage();
				}
				AppLog.logThrowable(ex);
			} catch (OutOfMemoryError ex) {
				failed = true;
				if (!TextUtils.isEmpty(ex.getMessage())) {
					errorMessage = ex.getMessage();
				}
				AppLog.logThrowable(ex);
			}
			return null;
		}

		/**
		 * Bridges the untyped CommonTask callback to scanFolder; params must be a File array.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return scanFolder((File[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.showLoading();
		}

		public void stopTask() {
			// The flag is what collectFiles and onPostExecute check.
			cancelled = true;
			cancel(false);
		}

		/**
		 * Hides loading unless the activity is finishing. A cancelled scan or an empty result
		 * sends nothing. That check comes before failed, so a failure that found nothing shows no
		 * toast. On success, sendFilesFromDir gets the root and the list, and foundFiles is
		 * cleared afterwards.
		 */
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (activity.isFinishing()) {
				return;
			}

			activity.hideLoading();
			if (cancelled || foundFiles.size() == 0) {
				return;
			}
			if (failed) {
				Toasts.showToastDuration(activity, errorMessage, 1);
			} else {
				MultiFileSendTask task = ClientService.getInstance().sendFilesFromDir(rootFolder, foundFiles);
				if (task != null) {
					fileUpdateButton.setText(R.string.cancel);

					ReceivedFile rf = new ReceivedFile(task.file.getAbsolutePath(), 0L, 0L, 0, task.getTimestamp());
					rf.owner = task;
					transfers.add(rf);
					adapter.notifyDataSetChanged();
					messageList.setSelection(adapter.getCount() - 1);
				}
				foundFiles.clear();
			}

		}
	}
	
	/**
	 * Renders transfers directly, using two row layouts chosen by viewType. It is also the click
	 * listener for each row's open button and finds the row through the position stored in the
	 * button's tag.
	 */
	class TransferAdapter extends BaseAdapter implements View.OnClickListener {
		private final int viewTypeCount = 2;
		private LayoutInflater inflater;
		private int textColor;
			
		public TransferAdapter(Context context) {
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.textColor = ColorUtil.getTextColor(context);
		}

		@Override
		public int getCount() {
			return transfers.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null; getItemViewType maps that to type 0, and getView
			// returns the given view unchanged.
			if (position >= 0 && position < transfers.size())
				return transfers.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The returned viewType must be 0 or 1, because getViewTypeCount reports 2. 0 is a text
		 * message row and 1 is a transfer row.
		 */
		@Override
		public int getItemViewType(int position) {
			ReceivedFile item = (ReceivedFile)getItem(position);
			return item != null ? item.viewType : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			int type = getItemViewType(position);
			ReceivedFile item = (ReceivedFile)getItem(position);
			if (item==null) {
				return view;
			}
			ViewHolder holder;
			if (view == null) {
				// Each new view gets a ViewHolder of its children, stored as its tag and reused
				// when the view is recycled; getItemViewType keeps recycling within one layout.
				holder = new ViewHolder();
				switch(type) {
				case 0:
					view = inflater.inflate( R.layout.wifi_client_list_item1, null);
					break;
				case 1:
					view = inflater.inflate( R.layout.wifi_client_list_item2, null);
					break;
				}
				holder.whatText = (TextView)view.findViewById(R.id.whatTv);
				if (holder.whatText!=null)
					holder.whatText.setTextColor(textColor);
				holder.messageText = (TextView)view.findViewById(R.id.messageTv);
				holder.progressLayout = (ViewGroup) view.findViewById(R.id.progressBarLayout);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progressPB);
				holder.totalProgressBar = (ProgressBar) view.findViewById(R.id.totalProgressPB);
				holder.percentText = (TextView) view.findViewById(R.id.percentTv);
				holder.filePathText = (TextView) view.findViewById(R.id.filePathTv);
				holder.viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwiter);
				holder.savePathText = (TextView) view.findViewById(R.id.savePathTv);
				holder.openButton = (ImageButton) view.findViewById(R.id.openBtn);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			if (type==0) {
				holder.messageText.setText(item.name);
			} else if (type==1) {
				if (item.file.exists()) {
					// A finished openable row, at progress 100 or more, shows child 1 with the
					// file name and an open button tagged with its position. Every other row shows
					// child 0 with both progress bars.
					if (item.isOpenable && (item.progress>=100)) {
						holder.viewSwitcher.setDisplayedChild(1);
						holder.savePathText.setText(item.file.getName());
						holder.openButton.setTag(Integer.valueOf(position));
						holder.openButton.setOnClickListener(this);
					} else {
						holder.viewSwitcher.setDisplayedChild(0);	
						
						// Shows, for example, "500/2000 25%[3/4]": current over total, the
						// percent, then items done over the item total.
						String info = item.current + "/" + item.total + " " + item.progress + "%";
						if (item.itemCount > 1)
							info += "[" + item.itemsDone + "/" + item.itemCount + "]";
						holder.percentText.setText(info);
						holder.progressBar.setMax(100);
						holder.progressBar.setProgress(item.progress);
						
						holder.totalProgressBar.setMax(100);
						holder.totalProgressBar.setProgress(item.overallPercent);
						
						holder.filePathText.setText(item.file.getName());
						if (item.isOpenable) {
							holder.whatText.setText(R.string.download);
						} else {
							holder.whatText.setText(R.string.upload);
						}
						// Clearing the tag makes a click on this recycled button do nothing, since
						// onClick ignores a missing position.
						holder.openButton.setTag(null);
					}
				}
			}
			
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return viewTypeCount;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows themselves are never clickable; the open button is the only interaction a row
			// offers.
			return false;
		}

		@Override
		public void onClick(View v) {
			Object inx = v.getTag();
			// A missing or non-Integer tag gives -1, and the click is ignored.
			int position = inx != null && inx instanceof Integer ? (Integer) inx : -1;
			if (position < 0) {
				return;
			}
			ReceivedFile item = (ReceivedFile)getItem(position);
			if (item==null) {
				return;
			}
			
			if (v.getId() == R.id.openBtn) {
				// The dialog lists the row's collected paths, and a chosen path is opened only if
				// the file still exists.
				final String [] paths = new String[item.paths.size()];
				Iterator iterator = item.paths.iterator();
				int index = 0;
				while (iterator.hasNext()) {
					String path = (String) iterator.next();
					paths[index] = path;
					index++;
				}
				String title = getString(R.string.file_open);
				AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
				builder.setTitle(title);
				builder.setItems(paths, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String filePath = paths[which];
						File file = new File(filePath);
						if (file.exists()) {
							openFile(file);
						}
					}
				});
				builder.show();
			}
		}	
	}
	
	/**
	 * Caches one row view's children so getView can skip lookups on recycled views; fields for
	 * views that a row's layout lacks stay null.
	 */
	class ViewHolder {
		TextView whatText;
		TextView messageText;
		
		ViewGroup progressLayout;
		ProgressBar progressBar;
		ProgressBar totalProgressBar;
		TextView percentText;
		TextView filePathText;
		
		ViewSwitcher viewSwitcher;
		TextView savePathText;
		ImageButton openButton;
	}
	

}
