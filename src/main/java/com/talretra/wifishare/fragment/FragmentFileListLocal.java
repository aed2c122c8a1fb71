/*
 * Lists the device's local storage as a browsable, searchable file list and lets the user add
 * files to a shared transfer list. Tab-change and search broadcasts arrive through the broadcast
 * manager and drive the inner adapter. The adapter runs directory listing, whole-storage search,
 * filtering and selection as background tasks and hands each result to the pull-refresh list. Its
 * data list is the shared state: a listing rebuilds it, a search fills it one match at a time, and
 * the filter, select and upload tasks derive the shown list from it. Each file added is saved
 * through UtilFileAccess and announced with ACTION_FILE_ACCESS_NEW.
 */
package com.talretra.wifishare.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.activity.DialogFileDetail;
import com.talretra.wifishare.ads.ADAdapter;
import com.talretra.wifishare.ads.MyTXADView;
import com.talretra.wifishare.ads.UtilADView;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.common.FileAccess;
import com.talretra.wifishare.entity.ADStatus;
import com.talretra.wifishare.filemanager.FileListerDialog;
import com.talretra.wifishare.service.UtilWiFi;
import com.talretra.wifishare.util.Util;
import com.talretra.wifishare.util.UtilFileAccess;
import com.talretra.wifishare.util.UtilImageLoader;
import com.dalvoro.view.progress.ProgressWheel;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.dalvoro.common.Mylog;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.dalvoro.net.HttpAsyncExecutor;
import com.dalvoro.util.UtilDateTime;
import com.dalvoro.util.DalvoRoBroadcastManager;
import com.dalvoro.util.inject.InjectId;
import com.dalvoro.util.inject.Injector;
import com.dalvoro.view.pullrefresh.AbsPullListView;
import com.dalvoro.view.pullrefresh.AbsPullRefreshListView;
import com.dalvoro.view.pullrefresh.PullRefreshAdapterAbsListView;
import com.dalvoro.view.pullrefresh.PullRefreshListView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FragmentFileListLocal extends BaseFragment implements
		TextWatcher, DalvoRoBroadcastManager.Receiver<Object>, OnClickListener {
	/**
	 * Starts a search: the receiver switches the adapter to search mode, reloads it and shows the
	 * searching UI; sent from the search button when no search is running.
	 */
	public static final String ACTION_SEARCH_START = "com.talretra.wifishare.fragment.FragmentFileListLocal.ACTION_SEARCH_START";
	/**
	 * Ends a search: the receiver returns the adapter to load mode and restores the search UI;
	 * sent by the search button to stop, and by the search task when it completes.
	 */
	public static final String ACTION_SEARCH_FINISH = "com.talretra.wifishare.fragment.FragmentFileListLocal.ACTION_SEARCH_FINISH";
	private ActivityMain activity;

	private DalvoRoBroadcastManager broadcastManager;

	@InjectId(id = R.id.et_search)
	EditText etSearch;
	@InjectId(id = R.id.tv_search)
	TextView tvSearch;
	@InjectId(id = R.id.pw_search)
	ProgressWheel pwSearch;
	@InjectId(id = R.id.tv_search_count)
	TextView tvSearchCount;
	@InjectId(id = R.id.rl_search)
	RelativeLayout rlSearch;

	/**
	 * Initial backing list handed to MyAdapter's constructor.
	 */
	private List<MyFile> fileAccessList = new ArrayList<>();
	@InjectId(id = R.id.plv_data)
	PullRefreshListView pullRefreshListView;

	/**
	 * Gates afterTextChanged. It stays false until the first tab-change listing, and
	 * loadingPageData turns it off while it clears the search box, so that clearing does not start
	 * a filter task.
	 */
	private boolean isNotifyOnTextChange;

	@InjectId(id = R.id.fl_0)
	FrameLayout flADTop;

	private MyAdapter myAdapter;
	private UtilFileAccess utilFileAccess;

	View rootView;
	/**
	 * Created each time select mode starts from the more menu; while it shows, the more and search
	 * buttons do nothing and back presses are consumed.
	 */
	DialogBar dialogBottomBar;

	private UtilImageLoader utilImageLoader;
	private UtilWiFi utilWiFi;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The connection service started here is stopped in onDestroy.
		utilWiFi = new UtilWiFi(getActivity(),null);
		this.activity = (ActivityMain) getActivity();
		this.utilFileAccess = new UtilFileAccess(activity);
		this.utilImageLoader = new UtilImageLoader(activity);

		broadcastManager = DalvoRoBroadcastManager.getInstance(activity);
		broadcastManager.registerReceiver(this,
				Constants.ACTION_MAIN_TAB_CHANGE);
		broadcastManager.registerReceiver(this, ACTION_SEARCH_START);
		broadcastManager.registerReceiver(this, ACTION_SEARCH_FINISH);
		utilWiFi.startConnectionService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The inflated view is kept across view re-creation; on reuse only the banner is reloaded
		// and the list keeps its state.
		if (rootView == null) {
			rootView = initializingView(inflater, container);
			initializingData();
		} else {
			initializingData();
		}
		// A cached root can still be attached to the previous container, and a view that already
		// has a parent cannot be added to another, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		utilWiFi.stopConnectionService();
		// Pairs with the registrations in onCreate.
		broadcastManager.unregisterReceiver(this);
	}
	private View initializingView(LayoutInflater inflater, ViewGroup container) {

		View view = inflater.inflate(R.layout.fragment_file_list_local,
				container, false);
		Injector.injecting(this, view);

		rlSearch.setOnClickListener(this);

		myAdapter = new MyAdapter(pullRefreshListView, fileAccessList);
		// loadingPageData ignores its page arguments and builds the whole listing in one pass, so
		// the largest page size keeps everything on one page.
		myAdapter.setPageSize(Integer.MAX_VALUE);

		// Styles the list's loading, empty and error views and the adapter's load-more and
		// end-of-list footers with one gray colour and small text sizes.
		int loadingTextColor = ActivityCompat.getColor(activity,
				R.color.color_text_gray);

		pullRefreshListView.loadingView.errorImageView
				.setImageResource(R.drawable.loading_error);
		pullRefreshListView.loadingView.errorHint.setTextColor(loadingTextColor);
		pullRefreshListView.loadingView.errorHint.setTextSize(
				TypedValue.COMPLEX_UNIT_SP, 14);

		pullRefreshListView.loadingView.emptyImageView
				.setImageResource(R.drawable.loading_empty_order);
		pullRefreshListView.loadingView.emptyHint
				.setTextColor(loadingTextColor);
		pullRefreshListView.loadingView.emptyHint.setText("没有相关文件~");
		pullRefreshListView.loadingView.emptyHint.setTextSize(
				TypedValue.COMPLEX_UNIT_SP, 14);

		pullRefreshListView.loadingView.loadingHint.setText("加载中 请稍后...");
		pullRefreshListView.loadingView.loadingHint
				.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		this.myAdapter.loadingMoreView.loadingText
				.setTextColor(loadingTextColor);
		this.myAdapter.loadingMoreView.loadingText.setText("加载更多....");
		this.myAdapter.loadingMoreView.loadingText.setTextSize(
				TypedValue.COMPLEX_UNIT_SP, 13);

		this.myAdapter.notMoreView.textView.setTextColor(loadingTextColor);
		this.myAdapter.notMoreView.textView.setText("文件加载完毕");
		this.myAdapter.notMoreView.textView.setTextSize(
				TypedValue.COMPLEX_UNIT_SP, 13);

		etSearch.addTextChangedListener(this);

		return view;
	}


	private void initializingData() {
		// The banner is loaded only when ads are enabled in Constants.
		if (Constants.isShowAD()) {
			UtilADView.loadBannerADView(getActivity(), flADTop);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// The more menu: rl_menu0 returns to the default directory; rl_menu1 enters select mode,
		// disables the search box and opens the bottom bar.
		case R.id.iv_more:
			if (isShowBottomBar()) {
                return;
            }
			DialogMore dialogMore = new DialogMore(getActivity(),
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogMore dialog = (DialogMore) v.getTag();
							switch (v.getId()) {
							case R.id.rl_menu0:
								myAdapter.goToDefault();
								dialog.dismiss();
								break;
							case R.id.rl_menu1:
								myAdapter.notifyDataSetChangedSelect();
								dialog.dismiss();
								etSearch.setEnabled(false);
								// Bar actions: cancel clears the selection first, so the upload
								// task that follows adds nothing and only rebuilds the list;
								// tv_all toggles select-all; ll_translate adds the selected files
								// and leaves select mode.
								dialogBottomBar = new DialogBar(
										getActivity(),
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												switch (v.getId()) {
												case R.id.tv_cancel:
													myAdapter.selectedData
															.clear();
													myAdapter
															.notifyDataSetChangedSelectUpload();

													etSearch.setEnabled(true);
													dialogBottomBar.dismiss();
													break;
												case R.id.tv_all:
													myAdapter
															.notifyDataSetChangedSelectAll();
													break;
												case R.id.ll_translate:
													myAdapter
															.notifyDataSetChangedSelectUpload();
													etSearch.setEnabled(true);
													dialogBottomBar.dismiss();
													break;
												}
											}
										});
								dialogBottomBar.show();
								break;
							default:
								break;
							}
						}
					});
			dialogMore.show();
			break;

		// The search button is a start/stop toggle; fast repeat taps, taps while the bar shows and
		// an empty key are rejected before any broadcast.
		case R.id.rl_search:
			if (UtilDateTime.isClickFast()) {
                return;
            }
			if (isShowBottomBar()) {
                return;
            }
			if (Util.isEmptyOrNull(etSearch.getText().toString().trim())) {
				toast("请输入要搜索的关键字");
				return;
			}
			hideInputBoard(getActivity());
			// A search is running, so this tap stops it: FINISH resets the UI and cancelLoading
			// stops the task and ends the loading state.
			if (myAdapter.type == MyAdapter.TYPE_SEARCH) {
				broadcastManager
						.sendBroadcast(FragmentFileListLocal.ACTION_SEARCH_FINISH);
				myAdapter.cancelLoading();
			} else {
				broadcastManager
						.sendBroadcast(FragmentFileListLocal.ACTION_SEARCH_START);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onReceiveDalvoRoBroadcast(Context context, Intent intent,
			Object extras) {
		switch (intent.getAction()) {
		case Constants.ACTION_MAIN_TAB_CHANGE:
			int flag = DalvoRoBroadcastManager.getTypeExtras(intent);
			// A type extra of 1 starts the first listing only while data is empty, so later tab
			// switches keep the current listing; text-change filtering is enabled from then on.
			if (flag == 1) {
				if (myAdapter.data.isEmpty()) {
					myAdapter.initializingData();
					isNotifyOnTextChange = true;
				}
			}
			break;
		case ACTION_SEARCH_START:
			// The type is set before initializingData so that loadingPageData takes the search
			// branch and leaves the search box text in place as the key.
			myAdapter.type = MyAdapter.TYPE_SEARCH;
			myAdapter.initializingData();
			tvSearchCount.setVisibility(View.VISIBLE);
			tvSearchCount.setText("正在搜索文件(夹)...");
			tvSearch.setText("停止");

			pwSearch.setVisibility(View.VISIBLE);
			break;
		case ACTION_SEARCH_FINISH:
			// Only resets mode and UI and reports the count; stopping the task itself is done by
			// the sender.
			myAdapter.type = MyAdapter.TYPE_LOAD;

			tvSearchCount.setVisibility(View.GONE);
			tvSearch.setText("全盘搜索");

			pwSearch.setVisibility(View.GONE);
			toast(String.format("搜到%1$d个结果", myAdapter.getCount()));
			break;

		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit re-filters the current data in the background while the gate is open.
		if (!isNotifyOnTextChange) {
            return;
        }
		myAdapter.notifyDataSetChangedFilter();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * A File tagged with a row kind and a transfer status. NORMAL is a real entry, PARENT the
	 * way-up row, NEW the create-folder row and AD an ad slot. NEW and AD rows are built from an
	 * empty path. A status of -1 marks a file not yet in the transfer list; other values come from
	 * getTransferFileStatus or are set to FileAccess.STATUS_NORMAL once the file is added.
	 */
	class MyFile extends File {
		public static final int AD = 3;
		public static final int NEW = 1;
		public static final int NORMAL = 0;
		public static final int PARENT = 2;
		int type = NORMAL;
		int status = -1;

		public MyFile(String filename, int type) {
			super(filename);
			this.type = type;
		}

		public MyFile(URI locationUrl) {
			super(locationUrl);
		}

		public MyFile(URI locationUrl, int type) {
			super(locationUrl);
			this.type = type;
		}

		public MyFile(URI locationUrl, int type, int status) {
			super(locationUrl);
			this.type = type;
			this.status = status;
		}
	}

	/**
	 * Shows either a directory listing or search results depending on type. It runs its background
	 * jobs through the single handle handleLoading, and most jobs cancel the one still running
	 * before they start.
	 */
	private class MyAdapter extends PullRefreshAdapterAbsListView<MyFile> implements
			ADAdapter {

		static final int TYPE_LOAD = 1;
		static final int TYPE_SEARCH = 2;

		/**
		 * Ticked files in select mode. contains and remove use File.equals, which compares paths,
		 * so two MyFile objects for the same path count as one entry.
		 */
		List<MyFile> selectedData = new LinkedList<>();

		String key;
		boolean selectable;

		Context context;

		/**
		 * True when the directory asked for is one of the fixed system roots that cannot be
		 * listed. The storage roots are shown instead, no head rows are added, and getView labels
		 * the rows as internal or external.
		 */
		boolean unreadableDir;
		/**
		 * Directory that the next listing reads; changed by navigation, folder creation and
		 * goToDefault.
		 */
		File parent = Environment.getExternalStorageDirectory();

		File defaultDir = Environment.getExternalStorageDirectory();
		/**
		 * Last directory listed, or the file last tapped; onBackPressed compares it with
		 * defaultDir.
		 */
		File selectedFile = defaultDir;
		FileListerDialog.FILE_FILTER fileFilter = FileListerDialog.FILE_FILTER.ALL_FILES;
		/**
		 * Full current rows, including head and ad rows; the filter, select and upload tasks build
		 * the shown list from it.
		 */
		List<MyFile> data = new LinkedList<>();

		int type = TYPE_LOAD;

		/**
		 * Handle of the latest background job, kept so that the next job or cancelLoading can
		 * cancel it.
		 */
		HttpAsyncExecutor.RequestHandle handleLoading;

		private ADAdapterHelper ad;

		public MyAdapter(AbsPullRefreshListView<AbsPullListView> listView,
				List<MyFile> fileAccessList) {
			super(listView, fileAccessList);
			context = getActivity();
			ad = new ADAdapter.ADAdapterHelper(MyAdapter.this, getActivity());
		}

		@Override
		public int getViewTypeCount() {
			// Ad rows use view type 0 and every other row uses type 1, matching getItemViewType,
			// so a recycled convertView always has the layout its row needs.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			MyFile file = getItemData(position);
			if (file.type == MyFile.AD) {
				return 0;
			}
			return 1;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public int getCount() {
			return getDataCount();
		}

		@Override
		public void loadingPageData(int page, int pageSize) {
			// A reload leaves select mode. In load mode a non-empty search box is cleared with the
			// gate off, so the new listing is not filtered by an old key. The upper-cased key
			// reaches the task as params[0] and only search uses it.
			selectable = false;
			String searchKey = etSearch.getText().toString().trim()
					.toUpperCase();
			if (type == TYPE_LOAD && !Util.isEmptyOrNull(searchKey)) {
				isNotifyOnTextChange = false;
				etSearch.setText("");
				isNotifyOnTextChange = true;
			}
			if (handleLoading != null && !handleLoading.isCancelled()) {
				handleLoading.cancel();
			}
			handleLoading = executor.execute(getActivity(),
					new HttpAsyncExecutor.RequestTask<String, MyFile, Boolean>() {
						@Override
						protected Boolean doInBackground(String... params) {
							if (isCancelled()) {
                                return false;
                            }
							try {
							// Any exception is printed and the task still returns true, so
							// onPostExecute hands over whatever data holds.
							switch (type) {
								case TYPE_LOAD:
									loadReadableDir(parent);
									break;
								case TYPE_SEARCH:
									searchReadableDir(params[0]);
									break;
							}
							}
							catch (Exception e){
								e.printStackTrace();
							}
							return true;
						}

						// Collects the storage roots, clears data, then walks each root
						// depth-first and stops between roots once cancelled.
						void searchReadableDir(String key) {
							List<File> filesAndDirs = new ArrayList<>();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								File[] externalFilesDirs = context
										.getExternalFilesDirs(null);
								if (externalFilesDirs != null
										&& externalFilesDirs.length > 0) {
									for (File f : externalFilesDirs) {
										if (f == null) {
                                            continue;
                                        }
										// Cuts the app-specific suffix to reach the volume root:
										// /storage/emulated/0/Android/data/com.example.app/files
										// becomes /storage/emulated/0.
										String filePath = f
												.getAbsolutePath()
												.replaceAll(
														"/Android/data/([a-zA-Z_][.\\w]*)/files",
														"");
										filesAndDirs.add(new File(filePath));
									}
								} else {
									filesAndDirs.add(Environment
											.getExternalStorageDirectory());
								}
							} else {
								// Before KitKat the roots come from the EXTERNAL_STORAGE variable,
								// or from the existing candidate paths when it is unset.
								// SECONDARY_STORAGE is then split on the path separator, so
								// "/mnt/a:/mnt/b" adds both paths that exist.
								final String rawExternalStorage = System
										.getenv("EXTERNAL_STORAGE");
								if (!TextUtils.isEmpty(rawExternalStorage)) {
									filesAndDirs
											.add(new File(rawExternalStorage));
								} else {
									for (String physicalPath : getPhysicalPaths()) {
										File file = new File(physicalPath);
										if (file.exists()) {
											filesAndDirs.add(file);
										}
									}
								}
								final String rawSecondaryStoragesStr = System
										.getenv("SECONDARY_STORAGE");
								if (!TextUtils
										.isEmpty(rawSecondaryStoragesStr)) {
									final String[] rawSecondaryStorages = rawSecondaryStoragesStr
											.split(File.pathSeparator);
									for (String secondaryPath : rawSecondaryStorages) {
										File file = new File(secondaryPath);
										if (file.exists()) {
											filesAndDirs.add(file);
										}
									}
								}
							}
							// Progress updates append to data, so it must start empty for each
							// search.
							if (data != null) {
								data.clear();
							}
							for (int i = 0; i < filesAndDirs.size(); i++) {
								searchFiles(filesAndDirs.get(i), key);
								if (isCancelled()) {
									return;
								}
							}
						}

						// Lists one directory, or the storage roots for a system root. It sorts
						// the entries, wraps them as MyFile with their transfer status, inserts ad
						// rows, then adds the head rows.
						void loadReadableDir(File file) {
							List<File> filesAndDirs = new LinkedList<>();

							// Top-level system dirs can't be listed; show the storage roots instead
							unreadableDir = (file.getAbsolutePath().equals("/") || file
									.getAbsolutePath().equals("/storage")
									|| file.getAbsolutePath().equals(
											"/storage/emulated") || file.getAbsolutePath().equals("/mnt"));
							if (!unreadableDir) {

								// Entries are filtered by fileFilter. Directories pass every
								// filter except ALL_FILES, which passes everything anyway, so
								// navigation stays possible. A null from listFiles leaves the list
								// empty.
								File[] dirs = file.listFiles(new FileFilter() {

									@Override
									public boolean accept(File pathname) {
										switch (getFileFilter()) {
										case ALL_FILES:
											return true;
										case DIRECTORY_ONLY:
											return pathname.isDirectory();
										case AUDIO_ONLY:
											return Util.isAudio(pathname)
													|| pathname.isDirectory();
										case IMAGE_ONLY:
											return Util.isImage(pathname)
													|| pathname.isDirectory();
										case VIDEO_ONLY:
											return Util.isVideo(pathname)
													|| pathname.isDirectory();

										default:
											return false;
										}
									}
								});
								if (dirs != null) {
                                    filesAndDirs = new LinkedList<>(Arrays
                                            .asList(dirs));
                                }
							} else {
								// Same root discovery as searchReadableDir.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									File[] externalFilesDirs = context
											.getExternalFilesDirs(null);
									if (externalFilesDirs != null
											&& externalFilesDirs.length > 0) {
										for (File f : externalFilesDirs) {
											if (f == null) {
                                                continue;
                                            }
											String filePath = f
													.getAbsolutePath()
													.replaceAll(
															"/Android/data/([a-zA-Z_][.\\w]*)/files",
															"");
											filesAndDirs.add(new File(filePath));
										}
									} else {
										filesAndDirs.add(Environment
												.getExternalStorageDirectory());
									}
								} else {
									final String rawExternalStorage = System
											.getenv("EXTERNAL_STORAGE");
									if (!TextUtils.isEmpty(rawExternalStorage)) {
										filesAndDirs.add(new File(
												rawExternalStorage));
									} else {
										for (String physicalPath : getPhysicalPaths()) {
											File physicalDir = new File(physicalPath);
											if (physicalDir.exists()) {
												filesAndDirs.add(physicalDir);
											}
										}
									}
									final String rawSecondaryStoragesStr = System
											.getenv("SECONDARY_STORAGE");
									if (!TextUtils
											.isEmpty(rawSecondaryStoragesStr)) {
										final String[] rawSecondaryStorages = rawSecondaryStoragesStr
												.split(File.pathSeparator);
										for (String secondaryPath : rawSecondaryStorages) {
											File secondaryDir = new File(secondaryPath);
											if (secondaryDir.exists()) {
												filesAndDirs.add(secondaryDir);
											}
										}
									}
								}
							}
							List<File> dirsList = new LinkedList<>(filesAndDirs);

							// sort dirs
							Collections.sort(dirsList, new Comparator<File>() {
								@Override
								public int compare(File o1, File o2) {
									if (o1.isDirectory() && o2.isDirectory()) {
                                        return o1
                                                .getName()
                                                .compareToIgnoreCase(
                                                        o2.getName());
                                    } else if (o1.isDirectory() && !o2.isDirectory()) {
                                        return -1;
                                    } else if (!o1.isDirectory() && o2.isDirectory()) {
                                        return 1;
                                    } else if (!o1.isDirectory() && !o2.isDirectory()) {
                                        return o1
                                                .getName()
                                                .compareToIgnoreCase(
                                                        o2.getName());
                                    } else {
                                        return 0;
                                    }
								}
							});

							// The listing builds a new list instead of clearing the old one;
							// onPostExecute hands this list to onLoadingSuccess.
							data = new LinkedList<>();
							for (int i = 0; i < dirsList.size(); i++) {
								File child = dirsList.get(i);
								MyFile myFile = new MyFile(child.toURI());
								myFile.status = utilFileAccess
										.getTransferFileStatus(child);
								data.add(myFile);

								ADStatus adStatus = Constants.getAdStatus();
								if (adStatus != null && adStatus.isCreateTXAD()) {
									// An ad row goes in when the size plus 5 is a multiple of 20.
									// After the 15th file the size is 15, so the ad lands at index
									// 15. The next ad comes at size 35, 19 files later. The head
									// rows added afterwards shift all these positions by 2.
									if ((data.size() + 5) % 20 == 0) {
										data.add(new MyFile("",
												MyFile.AD));
									}
								}
							}
							// When the listed dir is not "/", dirUp puts the parent row at index 0
							// and the new-folder row at index 1. The filter, select and upload
							// loops skip these two rows by their type, and goToParent reads
							// index 0 as the way up.
							MyAdapter.this.selectedFile = file;
							if (!(file.getAbsolutePath().equals("/"))) {
								dirUp();
							}

							return;
						}

						// Depth-first walk that reports every entry whose upper-cased name
						// contains the upper-cased key; it descends into every directory, whether
						// or not the directory's own name matched.
						void searchFiles(File selected, String key) {
							if (selected == null) {
                                return;
                            }
							// An entry with an empty name, such as "/", is skipped together with
							// everything below it.
							if (Util.isEmptyOrNull(selected.getName())) {
                                return;
                            }
							if (selected.getName().toUpperCase()
									.contains(key)) {
								MyFile file = new MyFile(selected.toURI(),
										MyFile.NORMAL);
								file.status = utilFileAccess
										.getTransferFileStatus(selected);
								// Each match is handed to onProgressUpdate, where it is added to
								// data and the list.
								sendProgressUpdate(file);
								if (isCancelled()) {
									return;
								}
							}
							if (selected.isDirectory()) {
								File[] fileAndDirs = selected.listFiles();
								for (int i = 0; fileAndDirs != null
										&& i < fileAndDirs.length; i++) {
									searchFiles(fileAndDirs[i], key);
									if (isCancelled()) {
										return;
									}
								}
							}
						}

						@Override
						protected void onProgressUpdate(MyFile... values) {
							// An ad row, when ads are on, is added only to data; the list itself
							// receives only the match.
							data.add(values[0]);

							ADStatus adStatus = Constants.getAdStatus();
							if (adStatus != null && adStatus.isCreateTXAD()) {
								if ((data.size() + 5) % 2 == 0) {
									Mylog.info("添加广告ITEM");
									data.add(new MyFile("", MyFile.AD));
								}
							}

							// The first match ends the loading state with a one-item result, and
							// hasMoreData(true) keeps the footer for matches that come later;
							// later matches are appended.
							if (isLoadingData()) {
								List<MyFile> filterResult = new ArrayList<>();
								filterResult.add(values[0]);
								onLoadingSuccess(filterResult);
								hasMoreData(true);
							} else {
								appendItem(values[0]);
							}
							tvSearchCount.setText(String.format("已找到%1$d个结果",
									getCount()));
						}

						@Override
						protected void onPostExecute(Boolean result) {
							// A listing delivers data. A search ends the loading state with null
							// if nothing matched, announces FINISH, drops the footer and returns
							// to load mode.
							switch (type) {
							case TYPE_LOAD:
								onLoadingSuccess(data);
								break;
							case TYPE_SEARCH:
								if (isLoadingData()) {
									onLoadingSuccess(null);
								}
								broadcastManager
										.sendBroadcast(FragmentFileListLocal.ACTION_SEARCH_FINISH);
								hasMoreData(false);
								type = TYPE_LOAD;
								break;
							}
							notifyDataSetChanged();
						}
					}, searchKey);
		}

		/**
		 * 获取真实存储卡的路径(不同手机路径可能不一样)
		 */
		private String[] getPhysicalPaths() {
			// Candidate mount points for removable storage; they are used before KitKat only when
			// EXTERNAL_STORAGE is unset, and each one is kept only if it exists.
			return new String[] { "/storage/sdcard0", "/storage/sdcard1",
					"/storage/extsdcard",
					"/storage/sdcard0/external_sdcard",
					"/mnt/extsdcard", "/mnt/sdcard/external_sd",
					"/mnt/external_sd", "/mnt/media_rw/sdcard1",
					"/removable/microsd",
					"/mnt/emmc", "/storage/external_SD",
					"/storage/ext_sd",
					"/storage/removable/sdcard1",
					"/data/sdext", "/data/sdext2", "/data/sdext3",
					"/data/sdext4", "/sdcard1",
					"/sdcard2",
					"/storage/microsd"
			};
		}

		@Override
		public void onADClosed(int position, NativeExpressADView view) {
		}

		@Override
		public void onADLoaded(List<NativeExpressADView> adList) {
		}

		/**
		 * Binds one list row; its click handler reads the row's MyFile from the R.id.value tag
		 * that getView sets.
		 */
		class Holder implements OnClickListener {

			ImageView ivSelector;
			RelativeLayout rootView;
			TextView name;
			ImageView icon;

			ImageView ivStatus;

			Holder(View view) {
				name = (TextView) view.findViewById(R.id.name);
				icon = (ImageView) view.findViewById(R.id.icon);
				ivStatus = (ImageView) view.findViewById(R.id.iv_status);
				ivSelector = (ImageView) view.findViewById(R.id.iv_selector);
				rootView = (RelativeLayout) view.findViewById(R.id.layout);
				rootView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				hideInputBoard(getActivity());
				MyFile file = (MyFile) v.getTag(R.id.value);
				// The create-folder row opens a name dialog; on success the listing moves into the
				// new folder.
				if (file.type == MyFile.NEW) {
					DialogCreateDir dialogCreateDir = new DialogCreateDir(
							getActivity(), new OnClickListener() {
								@Override
								public void onClick(View v) {
									DialogCreateDir dialog = (DialogCreateDir) v
											.getTag();
									String dirName = dialog.etInput.getText()
											.toString();
									if (TextUtils.isEmpty(dirName)) {
										toast("请输入有效的文件夹名称");
									} else {
										// The name is resolved under parent, the directory on
										// screen, and mkdirs creates any missing levels, so "a/b"
										// makes both folders.
										File file = new File(parent,
												dirName);
										if (file.exists()) {
											toast("该文件夹已存在 请输入其他名称");
										} else {
											if (file.mkdirs()) {
												parent = file;
												dialog.dismiss();
												initializingData();
											} else {
												toast("创建文件夹失败");
											}
										}
									}
								}
							});
					dialogCreateDir.show();
				} else if (selectable) {
					if (file.status != -1) {
                        return;
                    }
					if (selectedData.contains(file)) {
						selectedData.remove(file);
					} else {
						selectedData.add(file);
					}
					MyAdapter.this.notifyDataSetChanged();
					dialogBottomBar.setSelectedCount(selectedData.size());
				} else {
					// Outside select mode a directory becomes the next parent and is listed; a
					// file opens the detail dialog.
					selectedFile = file;
					if (file.isDirectory()) {
						parent = selectedFile;
						initializingData();
					} else {
						if (selectedFile instanceof MyFile) {
							FileDetailDialog dialog = new FileDetailDialog(
									getActivity(), selectedFile);
							dialog.show();
						}
					}
				}

			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ad.showAlert(100, 1);
			MyFile file = getItemData(position);
			// Ad rows load a new ad view into the row's container on every bind.
			if (file.type == MyFile.AD) {// 腾讯广告
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.gdt_express_ad, parent, false);
				}
				MyTXADView myTXADView = new MyTXADView(getActivity());
				ViewGroup container = (ViewGroup) convertView
						.findViewById(R.id.fl_express_ad);
				myTXADView.loadItemAD(container);
				return convertView;
			}

			// The Holder is kept as the convertView tag, so a recycled row reuses its looked-up
			// views.
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_listview_local, parent, false);
				holder = new Holder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// Cancels any thumbnail still loading into this recycled icon, so an image from the
			// row's earlier use cannot land on it.
			utilImageLoader.cancelDisplayTask(holder.icon);

			holder.rootView.setTag(R.id.position, position);
			holder.rootView.setTag(R.id.value, file);
			// The selector starts hidden on every bind; it shows only for NORMAL rows in select
			// mode with status -1.
			holder.ivSelector.setVisibility(View.GONE);
			/************************************* 填充UI ******************************************/
			switch (file.type) {
			case MyFile.NORMAL:
				if (selectable) {
					holder.ivSelector
							.setVisibility(file.status == -1 ? View.VISIBLE
									: View.GONE);
					holder.ivSelector.setSelected(selectedData.contains(file));
				}
				holder.name.setText(file.getName());
				if (file.isDirectory()) {
					holder.ivStatus.setVisibility(View.GONE);
					holder.icon.setImageResource(R.drawable.folder);
				} else {
					holder.ivStatus
							.setVisibility(file.status == -1 ? View.GONE
									: View.VISIBLE);
					holder.icon.setImageResource(Util
							.getFileExtensionImage(file));
					// Images and videos show a thumbnail over the extension icon, which also
					// serves as the fallback.
					if (Util.isImage(file) || Util.isVideo(file)) {
						utilImageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()), holder.icon, Util
								.getFileExtensionImage(file));
					}
				}
				break;
			case MyFile.NEW:
				if (!unreadableDir) {
					holder.ivStatus.setVisibility(View.GONE);
					holder.name.setText("在这创建新文件夹");
					holder.icon.setImageResource(R.drawable.ic_create_new_folder_yellow);
				}
				break;
			case MyFile.PARENT:
				if (!unreadableDir) {
					holder.ivStatus.setVisibility(View.GONE);
					holder.name.setText(file.getName());
					holder.icon.setImageResource(R.drawable.ic_reply_yellow);
				}
				break;
			}

			// On the storage-root listing the first row is labelled internal and all others
			// external; with two roots the second is external.
			if (type == TYPE_LOAD) {
				if (unreadableDir && file != null) {
					if (position == 0) {
						holder.name
								.setText(file.getName() + " (内部存储)");
					} else {
						holder.name
								.setText(file.getName() + " (外部存储)");
					}
				}
			}

			return convertView;
		}

		FileListerDialog.FILE_FILTER getFileFilter() {
			return fileFilter;
		}

		/**
		 * Inserts the way-up row at index 0 and the create-folder row at index 1. The caller skips
		 * "/", which has no parent.
		 */
		private void dirUp() {
			if (!unreadableDir) {
				data.add(0, new MyFile(selectedFile.getParentFile()
						.toURI(), MyFile.PARENT));
				data.add(1, new MyFile("", MyFile.NEW));
			}
		}

		File getSelected() {
			return selectedFile;
		}

		/**
		 * Returns to load mode on the external storage root and reloads.
		 */
		void goToDefault() {
			type = TYPE_LOAD;
			parent = defaultDir;
			initializingData();
		}

		/**
		 * Moves up only when row 0 is the parent entry. Root listings and search results have no
		 * such row, so nothing happens there and false is returned.
		 */
		boolean goToParent() {
			// With no rows there is no parent entry to follow, so the listing goes back to the
			// default directory and the press counts as handled.
			if (data.isEmpty()) {
				goToDefault();
				return true;
			}
			MyFile file = data.get(0);
			if (file.type == MyFile.PARENT) {
				selectedFile = file;
				parent = selectedFile;
				initializingData();
				return true;
			}
			return false;
		}

		/**
		 * File.equals compares paths, so any object for the default path matches.
		 */
		boolean isSelectedDefault() {
			if (selectedFile == null) {
                return false;
            }
			return selectedFile.equals(defaultDir);
		}

		/**
		 * Enters select mode. The task reads data without changing it and passes the filtered list
		 * to onLoadingSuccess.
		 */
		void notifyDataSetChangedSelect() {
			selectable = true;
			final String searchKey = etSearch.getText().toString().trim()
					.toUpperCase();

			if (handleLoading != null && !handleLoading.isCancelled()) {
				handleLoading.cancel();
			}
			handleLoading = executor.execute(getActivity(),
					new HttpAsyncExecutor.RequestTask<String, Integer, List<MyFile>>() {
						@Override
						protected List<MyFile> doInBackground(String... params) {
							List<MyFile> fileList = new ArrayList<>();
							// Select mode lists only files: it skips the head rows, ad rows and
							// every directory, then applies the key filter if one is set.
							for (int i = 0; data != null && i < data.size(); i++) {
								MyFile file = data.get(i);
								if (file == null || file.isDirectory() || file.type != MyFile.NORMAL) {
                                    continue;
                                }
								fileList.add(file);
							}

							// With a key, only files whose upper-cased names contain it are kept.
							if (Util.isEmptyOrNull(params[0])) {
								return fileList;
							} else {
								List<MyFile> filterResult = new ArrayList<>();
								for (int i = 0; i < fileList.size(); i++) {
									MyFile myFile = fileList.get(i);
									if (myFile.getName().toUpperCase()
											.contains(params[0])) {
										filterResult.add(myFile);
									}
								}
								return filterResult;
							}
						}

						@Override
						protected void onPostExecute(List<MyFile> result) {
							onLoadingSuccess(result);
						}
					}, searchKey);
		}

		void notifyDataSetChangedFilter() {
			final String searchKey = etSearch.getText().toString().trim()
					.toUpperCase();

			if (handleLoading != null && !handleLoading.isCancelled()) {
				handleLoading.cancel();
			}
			handleLoading = executor.execute(getActivity(),
					new HttpAsyncExecutor.RequestTask<String, Integer, List<MyFile>>() {
						@Override
						protected List<MyFile> doInBackground(String... params) {
							List<MyFile> filterResult = null;
							if (Util.isEmptyOrNull(params[0])) {
								// With an empty key the full list is used as is, head rows
								// included; with a key the head rows (of a folder) are left out.
								filterResult = data;
							} else {
								filterResult = new ArrayList<>();
								for (int i = 0; data != null && i < data.size(); i++) {
									MyFile file = data.get(i);
									if (file == null || file.type == MyFile.PARENT || file.type == MyFile.NEW) {
                                        continue;
                                    }
									if (file
											.getName().toUpperCase()
											.contains(params[0])) {
										filterResult.add(file);
									}
								}
							}
							// In select mode directories are dropped as well: with key "IMG", a
							// file "img_1.jpg" and a folder "Images" both match, but only the file
							// is kept.
							if (selectable) {
								List<MyFile> accessList = new ArrayList<>();
								for (int i = 0; filterResult != null
										&& i < filterResult.size(); i++) {
									MyFile file = filterResult.get(i);
									if (file.isDirectory()) {
                                        continue;
                                    }
									accessList.add(file);
								}
								filterResult = accessList;
							}
							return filterResult;
						}

						@Override
						protected void onPostExecute(List<MyFile> result) {
							onLoadingSuccess(result);
						}
					}, searchKey);
		}

		/**
		 * Leaves select mode and rebuilds the list the same way the filter task does. Each
		 * selected file that is shown, is not a directory and has status -1 is added to the
		 * transfer list, then the selection is cleared.
		 */
		void notifyDataSetChangedSelectUpload() {
			selectable = false;
			final String searchKey = etSearch.getText().toString().trim()
					.toUpperCase();
			if (handleLoading != null && !handleLoading.isCancelled()) {
				handleLoading.cancel();
			}
			handleLoading = executor.execute(getActivity(),
					new HttpAsyncExecutor.RequestTask<String, Integer, List<MyFile>>() {
						@Override
						protected List<MyFile> doInBackground(String... params) {
							List<MyFile> filterResult = null;
							if (Util.isEmptyOrNull(params[0])) {
								filterResult = data;
							} else {
								filterResult = new ArrayList<>();
								for (int i = 0; data != null && i < data.size(); i++) {
									MyFile file = data.get(i);
									if (file == null || file.type == MyFile.PARENT || file.type == MyFile.NEW) {
                                        continue;
                                    }
									if (file
											.getName().toUpperCase()
											.contains(params[0])) {
										filterResult.add(file);
									}
								}
							}

							// Only selected files that appear in the filtered result are added;
							// with a key set, selected files whose names do not match are dropped
							// along with the cleared selection.
							if (!selectedData.isEmpty()) {
								for (int i = 0; filterResult != null
										&& i < filterResult.size(); i++) {
									MyFile file = filterResult.get(i);
									if (file.isDirectory()) {
                                        continue;
                                    }
									if (!selectedData
											.contains(file)) {
                                        continue;
                                    }
									if (file.status != -1) {
                                        continue;
                                    }
									// The status is set so that the file cannot be added again and
									// its row shows the status icon.
									file.status = FileAccess.STATUS_NORMAL;
									addNewFileAccess(file);
								}
								selectedData.clear();
								// The confirmation toast is raised from onProgressUpdate, not from
								// doInBackground.
								sendProgressUpdate();
							}

							return filterResult;
						}

						@Override
						protected void onPostExecute(List<MyFile> result) {
							onLoadingSuccess(result);
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
							toast("已添加到传送列表");
						}
					}, searchKey);
		}

		void notifyDataSetChangedSelectAll() {

			handleLoading = executor.execute(getActivity(),
					new HttpAsyncExecutor.RequestTask<String, Integer, List<MyFile>>() {
						@Override
						protected List<MyFile> doInBackground(String... params) {
							// Select-all acts as a toggle: every file with status -1 is added, and
							// if all of them were selected already the selection is cleared.
							boolean added = false;
							// Walks the rows on screen, not data. For example, if all 3 shown
							// files with status -1 are already selected, nothing is added and the
							// selection is cleared.
							for (int i = 0; i < MyAdapter.this.getCount(); i++) {
								MyFile accessFile = MyAdapter.this.getItem(i);
								if (selectedData.contains(accessFile)) {
                                    continue;
                                }
								if (accessFile.status != -1) {
                                    continue;
                                }
								selectedData.add(accessFile);
								added = true;
							}
							if (!added) {
								selectedData.clear();
							}
							return null;
						}

						@Override
						protected void onPostExecute(List<MyFile> result) {
							// Redraws the selectors and updates the bar's count and select-all
							// label.
							MyAdapter.this.notifyDataSetChanged();
							dialogBottomBar
									.setSelectedCount(selectedData.size());
						}
					}, new String[] {});
		}

		/**
		 * Does nothing when there is no job, or when the job has finished or was cancelled.
		 * Otherwise it cancels the job, ends any loading state with an empty result and drops the
		 * footer.
		 */
		void cancelLoading() {
			if (handleLoading == null) {
                return;
            }
			if (handleLoading.isFinished()) {
                return;
            }
			if (handleLoading.isCancelled()) {
                return;
            }
			handleLoading.cancel();
			if (isLoadingData()) {
				onLoadingSuccess(null);
			}
			hasMoreData(false);
		}
	}

	/**
	 * Detail dialog for one file, with actions to add it to the transfer list, share it, open it
	 * or save it to the gallery.
	 */
	public class FileDetailDialog extends DialogFileDetail {

		public FileDetailDialog(Activity activity, File file) {
			super(activity, file,true);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_close:
			case R.id.iv_image:
				dismiss();
				break;

			case R.id.ll_translate:
				// Holder opens this dialog only after checking that the file is a MyFile.
				MyFile accessFile = (MyFile) file;
				// Only files not yet in the transfer list are added; the status is updated
				// afterwards so that the row redraws with its status icon.
				if (accessFile.status == -1) {
					addNewFileAccess(accessFile);
					accessFile.status = FileAccess.STATUS_NORMAL;
					myAdapter.notifyDataSetChanged();
					toast("添加成功");
				} else {
					toast("该文件已存在传送列表");
				}
				dismiss();
				break;

			case R.id.ll_root:
				dismiss();
				break;

			case R.id.tv_apk_version:
				super.onClick(v);
				break;

			case R.id.ll_share:
				if (file.exists()) {
					StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
					StrictMode.setVmPolicy(builder.build());

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					shareIntent
							.setType(shareType(file));
					shareIntent
							.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
									FileProvider.getUriForFile(getActivity(), getContext().getPackageName()+".fileprovider", file):
									Uri.parse(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath())));

					// Without a matching app the chooser is not started and a long toast is shown
					// instead.
					if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
						startActivityForResult(Intent.createChooser(shareIntent, "文件分享"),1);
					} else {
						Toast.makeText(getContext(), "没有找到分享该文件的应用.",
								Toast.LENGTH_LONG).show();
					}
					dismiss();
				}
				break;

			case R.id.ll_open:
				if (file.exists()) {
					String ext = Util.getExtension(file.getName());
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					// The MIME type comes from the file extension; an unknown extension gives
					// null.
					String type = mime.getMimeTypeFromExtension(ext);
					Intent openIntent = new Intent(Intent.ACTION_VIEW);
					// From Android N a content URI with read permission granted is used; earlier
					// versions use a plain file URI.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Uri contentUri = FileProvider.getUriForFile(getContext(),
								"com.talretra.wifishare.fileprovider", file);
						openIntent.setDataAndType(contentUri, type);
					} else {
						openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						openIntent.setDataAndType(Uri.fromFile(file), type);
					}
					ComponentName openResultComponentName = openIntent
							.resolveActivity(getActivity().getPackageManager());
					// The toast names the app that will handle the file before it is started.
					if (openResultComponentName != null) {
						String appName = Util.getAppNameByPackageName(
								getActivity().getApplicationContext(),
								openResultComponentName.getPackageName());

						toast(String.format("正在唤起%1$s打开", appName));
						startActivityForResult(openIntent, 1);
					} else {
						Toast.makeText(getContext(), "没有找到可以打开该文件的应用.",
								Toast.LENGTH_LONG).show();
					}
					dismiss();
				}
				break;

			case R.id.ll_garry:
				try {
					// Copies the image into the media store images collection; a missing file
					// throws FileNotFoundException, which is printed.
					String uriStr = MediaStore.Images.Media.insertImage(
							getActivity().getContentResolver(),
							file.getAbsolutePath(), "WifiShare",
							"File save by wifi share.");
					// A refused insert gives null: nothing was saved.
					if (uriStr == null) {
						break;
					}
					// The returned content URI is broadcast for a media scan after the insert
					// succeeds.
					getActivity().sendBroadcast(
							new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									Uri.parse(uriStr)));
					toast("保存到相册成功");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				break;
			}

		}

	}

	/**
	 * Name prompt for a new folder: tv_left closes it, and tv_right passes the click to the
	 * listener with this dialog as the view tag, so the listener can read etInput. The dialog
	 * stays open until the listener dismisses it.
	 */
	class DialogCreateDir extends Dialog implements View.OnClickListener {

		View.OnClickListener listener;

		TextView tvLeft, tvRight;

		EditText etInput;

		public DialogCreateDir(Context context, View.OnClickListener listener) {
			super(context, R.style.dialog);
			this.listener = listener;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.dialog_create_local_folder);

			etInput = (EditText) findViewById(R.id.et_input);
			tvLeft = (TextView) findViewById(R.id.tv_left);
			tvRight = (TextView) findViewById(R.id.tv_right);

			tvLeft.setOnClickListener(this);
			tvRight.setOnClickListener(this);

			Window dialogWindow = getWindow();

			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.CENTER);
			dialogWindow.setAttributes(lp);
			dialogWindow.setDimAmount(0.45f);
			dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		@Override
		public void show() {
			// Dialog.onCreate runs on the first show, so etInput is only set once super.show has
			// returned; focusing it before that would fail.
			super.show();
			etInput.setFocusable(true);
			etInput.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(etInput, InputMethodManager.SHOW_FORCED);
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_left:
				dismiss();
				break;
			case R.id.tv_right:
				v.setTag(this);
				if (listener != null) {
                    listener.onClick(v);
                }
				break;
			}
		}

	}
	
	
	/**
	 * Full-width bar 48 dp high at the bottom, showing the selection count, select-all, cancel and
	 * add. It is not focusable and cannot be cancelled by touch or back, so only its own buttons
	 * close it.
	 */
	class DialogBar extends Dialog {

		TextView tvSelected;
		TextView tvSelectAll;
		View.OnClickListener listener;


		public DialogBar(Context context, View.OnClickListener listener) {
			super(context, R.style.dialog);
			this.listener = listener;
		}


		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.dialog_bar_filelistlocal);

			tvSelectAll = (TextView) findViewById(R.id.tv_all);
			tvSelected =(TextView)findViewById(R.id.tv_selected);


			Window dialogWindow = getWindow();
			dialogWindow
					.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dialogWindow.setGravity(Gravity.BOTTOM);

			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = Util.widthPixels;
			lp.height = Util.dpToPx(48);
			dialogWindow.setAttributes(lp);

			this.setCanceledOnTouchOutside(false);
			setCancelable(false);

			tvSelectAll.setOnClickListener(listener);
			findViewById(R.id.tv_cancel).setOnClickListener(listener);
			findViewById(R.id.ll_translate).setOnClickListener(listener);
		}


		void setSelectedCount(int selectedCount){
			// The label switches to the deselect text once every selectable file (status -1) is
			// selected.
			int selectable = 0;
			for (int i = 0; i < myAdapter.getCount(); i++) {
				if (myAdapter.getItem(i).status == -1) selectable++;
			}
			// With 4 selectable files and 4 selected, the label changes to the deselect text; with
			// none selected, the count text is empty.
			if(selectedCount>0&&selectedCount==selectable){
				tvSelectAll.setText("不选");
			}else {
				tvSelectAll.setText("全选");
			}
			tvSelected.setText(selectedCount>0?String.format("已选择%1$d个文件",selectedCount):"");
		}
	}
	/**
	 * Overflow menu placed at the top right with a light dim; it closes on an outside touch. Each
	 * item click is passed on with this dialog as the view tag, so the listener can dismiss it.
	 */
	class DialogMore extends Dialog implements View.OnClickListener {

		View.OnClickListener listener;

		public DialogMore(Context context, View.OnClickListener listener) {
			super(context, R.style.dialog);
			this.listener = listener;

			Window dialogWindow = getWindow();

			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.TOP | Gravity.RIGHT);
			dialogWindow.setAttributes(lp);
			dialogWindow.setDimAmount(0.05f);
			dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			this.setCanceledOnTouchOutside(true);
			setCancelable(true);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.dialog_more_filelistlocal);

			findViewById(R.id.rl_menu0).setOnClickListener(this);
			findViewById(R.id.rl_menu1).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			v.setTag(this);
			listener.onClick(v);
		}

	}

	/**
	 * Returns true when the back press is consumed: while the selection bar is showing, or after
	 * moving one level up. It returns false once the default directory is shown, or where there is
	 * no level up.
	 */
	public boolean onBackPressed() {
		if (dialogBottomBar!= null && dialogBottomBar.isShowing()) {
			return true;
		}

		if (myAdapter.isSelectedDefault()) {
			return false;
		}
		return myAdapter.goToParent();
	}

	/**
	 * 是否显示 加入传送列表dialog
	 */
	public boolean isShowBottomBar() {
		// Null until select mode has been entered for the first time.
		if (dialogBottomBar == null) {
            return false;
        }
		return dialogBottomBar.isShowing();
	}

	void addNewFileAccess(MyFile file) {
		FileAccess fileAccess = new FileAccess();
		fileAccess.setDate(System.currentTimeMillis());
		fileAccess.setFileSize(file.length());
		fileAccess.setPath(file.getAbsolutePath());
		fileAccess.setStatus(FileAccess.STATUS_NORMAL);
		fileAccess.setType(FileAccess.TYPE_SEND);
		fileAccess.setUri(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()));

		utilFileAccess.addNewFile(fileAccess);

		broadcastManager.sendBroadcast(
				Constants.ACTION_FILE_ACCESS_NEW, fileAccess);
	}

}
