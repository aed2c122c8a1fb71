/*
 * Shows the stored send records as a paged list, with an icon per row for each record's transfer
 * state, and lets the user select, delete or resend records. Records are loaded by utilFileAccess
 * inside background tasks and handed to the pull-refresh adapter, which draws them into
 * fileAccessList. Broadcasts keep the list current: a new record reloads it, and a transfer start
 * or end changes one row's status and scrolls to that row. The adapter's type field switches rows
 * between status icons and selection boxes. selectedData and cacheData are shared by the
 * background tasks, the row clicks and the bottom bar, and dialogBottomBar exists only after edit
 * mode is first entered from the "more" menu.
 */
package com.talretra.wifishare.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.activity.DialogFileDetail;
import com.talretra.wifishare.ads.MyADBannerView;
import com.talretra.wifishare.ads.UtilADView;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.common.FileAccess;
import com.talretra.wifishare.fragment.FragmentFileListLocal.MyFile;
import com.talretra.wifishare.util.Util;
import com.talretra.wifishare.util.UtilFileAccess;
import com.talretra.wifishare.util.UtilImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.dalvoro.net.HttpAsyncExecutor;
import com.dalvoro.net.HttpAsyncExecutor.RequestTask;
import com.dalvoro.util.DalvoRoBroadcastManager;
import com.dalvoro.view.pullrefresh.AbsPullListView;
import com.dalvoro.view.pullrefresh.AbsPullRefreshListView;
import com.dalvoro.view.pullrefresh.PullRefreshAdapterAbsListView;
import com.dalvoro.view.pullrefresh.PullRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentFileListSend extends BaseFragment implements
		DalvoRoBroadcastManager.Receiver<Object>, OnClickListener {

	/**
	 * Cast from getActivity in onCreate, so this fragment must be attached to an ActivityMain.
	 */
	private ActivityMain activity;
	private DalvoRoBroadcastManager broadcastManager;
	MyAdapter adapter;
	View rootView;
	PullRefreshListView pullRefreshListView;
	UtilFileAccess utilFileAccess;
	UtilImageLoader utilImageLoader;

	/**
	 * Backing list handed to the adapter; updateStatus scans and changes it directly by record id.
	 */
	List<FileAccess> fileAccessList = new ArrayList<FileAccess>();
	FrameLayout flADTop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (ActivityMain) getActivity();
		// The activity must already be assigned here, because both helpers are built from it.
		utilFileAccess = new UtilFileAccess(activity);
		utilImageLoader = new UtilImageLoader(activity);
		broadcastManager = DalvoRoBroadcastManager.getInstance(activity);
		// 注册传送列表更新
		broadcastManager.registerReceiver(this, Constants.ACTION_FILE_ACCESS_NEW);
		// Start and end broadcasts carry an "id" extra, and the end broadcast also carries
		// "status"; onReceiveDalvoRoBroadcast reads both.
		broadcastManager.registerReceiver(this, Constants.ACTION_TRANSLATE_START);
		broadcastManager.registerReceiver(this, Constants.ACTION_TRANSLATE_END);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registrations in onCreate, so a destroyed fragment receives no more list
		// updates.
		broadcastManager.unregisterReceiver(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (rootView == null) {
			// The root view is kept across view re-creation: only the first pass builds the
			// adapter and starts the first load, and later passes only add the banner again, so
			// the rows and the edit state survive.
			rootView = initializingView(inflater, container);
			initializingData();
			adapter.initializingData();
		} else {
			initializingData();
		}
		// A cached root view may still be attached to its previous container, and Android refuses
		// to add a view that already has a parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private View initializingView(LayoutInflater inflater, ViewGroup container) {

		View _rootView = inflater.inflate(R.layout.fragment_file_list_send, container,
				false);

		pullRefreshListView = (PullRefreshListView) _rootView
				.findViewById(R.id.plv_data);
		flADTop = (FrameLayout) _rootView.findViewById(R.id.fl_0);

		// The adapter draws from fileAccessList, and a page size of 500 makes each load ask
		// utilFileAccess for up to 500 records.
		adapter = new MyAdapter(pullRefreshListView, fileAccessList);
		adapter.setPageSize(500);

		// The list's loading, error and empty states and the adapter's footer views all share this
		// gray color; only their texts and sizes differ.
		int textColor = ActivityCompat.getColor(activity, R.color.color_text_gray);
		pullRefreshListView.loadingView.errorImageView
				.setImageResource(R.drawable.loading_error);
		pullRefreshListView.loadingView.errorHint.setTextColor(textColor);
		pullRefreshListView.loadingView.errorHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		pullRefreshListView.loadingView.emptyImageView
				.setImageResource(R.drawable.loading_empty_order);
		pullRefreshListView.loadingView.emptyHint.setTextColor(textColor);
		pullRefreshListView.loadingView.emptyHint.setText("没有相关文件~");
		pullRefreshListView.loadingView.emptyHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		pullRefreshListView.loadingView.loadingHint.setText("加载中 请稍后...");
		pullRefreshListView.loadingView.loadingHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		adapter.loadingMoreView.loadingText.setTextColor(textColor);
		adapter.loadingMoreView.loadingText.setText("加载更多....");
		adapter.loadingMoreView.loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

		adapter.notMoreView.textView.setTextColor(textColor);
		adapter.notMoreView.textView.setText("文件加载完毕");
		adapter.notMoreView.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		return _rootView;
	}

	private void initializingData() {
		// Adds a banner into flADTop whenever ads are enabled, and this runs on every
		// onCreateView.
		if (Constants.isShowAD()) {
			new MyADBannerView(getActivity(),
					flADTop);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_more) {
			// Ignored while the bottom bar is showing, so edit mode can't be entered a second time
			// on top of itself.
			if (isShowBottomBar()) {
				return;
			}
			DialogMore dialogMore = new DialogMore(getActivity(),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// DialogMore stores itself in the clicked view's tag before forwarding
							// the click, so this handler can dismiss it.
							DialogMore dialog = (DialogMore) v.getTag();
							switch (v.getId()) {
							case R.id.rl_menu0:
								// Edit mode opens only when there is at least one row; otherwise
								// the menu just closes.
								if (adapter.getCount() > 0) {
									adapter.notifyDataSetChangedSelector();
									dialogBottomBar = new DialogBar(
											getActivity(),
											new OnClickListener() {

												@Override
												public void onClick(View v) {
													switch (v.getId()) {
													case R.id.tv_cancel:
														// The selection is cleared first, so the upload call
														// below marks nothing and only returns the list to
														// NORMAL and redraws it from cacheData.
														adapter.selectedData.clear();
														adapter.notifyDataSetChangedUpload();
														dialogBottomBar.dismiss();
														break;
													case R.id.tv_all:
														adapter.notifyDataSetChangedSelectAll();
														break;
													case R.id.tv_delete:
														adapter.notifyDataSetChangedDelete();
														dialogBottomBar.dismiss();
														break;
													case R.id.ll_translate:
														// Resets every selected record to the waiting state,
														// then leaves edit mode.
														adapter.notifyDataSetChangedUpload();
														dialogBottomBar.dismiss();
														break;
													}
												}
											});
									dialogBottomBar.show();
								}
								dialog.dismiss();
								break;
							case R.id.rl_menu1:
								// cleanAllFileSend returns how many rows it removed; the list is
								// reloaded and other receivers are told only when that count is
								// above zero.
								if (utilFileAccess.cleanAllFileSend() > 0) {
									adapter.initializingData();
									broadcastManager.sendBroadcast(Constants.ACTION_CLEAN_SEND_RECORD);
								}
								dialog.dismiss();
								break;
							}
						}
					});
			dialogMore.show();
		}
	}

	@Override
	public void onReceiveDalvoRoBroadcast(Context context, Intent intent,
			Object object) {
		String action = intent.getAction();
		switch (action) {
		case Constants.ACTION_FILE_ACCESS_NEW:// 有新的文件传输记录
			adapter.initializingData();
			break;
		case Constants.ACTION_TRANSLATE_START:// 云端传输开始
			// A broadcast without an id gives -1, which updateStatus ignores.
			int id = intent.getIntExtra("id", -1);
			adapter.updateStatus(id, FileAccess.STATUS_UPLOADING);
			break;
		case Constants.ACTION_TRANSLATE_END:// 云端传输结束
			id = intent.getIntExtra("id", -1);
			// A missing status gives -1, which matches no case in getView, so both the status icon
			// and the spinner are hidden.
			int status = intent.getIntExtra("status", -1);
			adapter.updateStatus(id, status);
			break;
		}
	}

	class MyAdapter extends PullRefreshAdapterAbsListView<FileAccess> {
		/**
		 * NORMAL rows show transfer status; EDIT rows show a selection box instead.
		 */
		static final int NORMAL = 1;
		static final int EDIT = 2;
		int type = NORMAL;

		/**
		 * Last list returned by getAllFileSend; delete and upload change it and show it again
		 * without a new query.
		 */
		List<FileAccess> cacheData;
		List<FileAccess> selectedData = new ArrayList<FileAccess>();

		/**
		 * Handle of the latest load, delete or select-all task, kept so the next load can cancel a
		 * load still running.
		 */
		HttpAsyncExecutor.RequestHandle handleLoading;

		public MyAdapter(AbsPullRefreshListView<AbsPullListView> pullRefreshView, List<FileAccess> data) {
			super(pullRefreshView, data);
		}

		@Override
		public void loadingPageData(final int currentPage,final int pageSize) {
			// An unfinished earlier load is cancelled first, so an older result can't arrive after
			// a newer one.
			if (handleLoading != null && !handleLoading.isCancelled()
					&& !handleLoading.isFinished()) {
				handleLoading.cancel();
			}
			handleLoading = executor.execute(getActivity(),
					new RequestTask<String, Integer, Boolean>() {

						@Override
						protected Boolean doInBackground(String... params) {
							if (isCancelled()) {
							} else {
								// Loading the first page replaces all rows, so any old selection
								// is dropped.
								if (currentPage <= 1) {
									selectedData.clear();
								}
								cacheData = utilFileAccess.getAllFileSend(currentPage, pageSize);
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							// A cancelled task delivers nothing, leaving the rows of the load that
							// replaced it.
							if (isCancelled()) {
								return;
							}
							onLoadingSuccess(cacheData);
						}
					});
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types, matching getItemViewType: 0 for rows of TYPE_AD, 1 for all other
			// rows.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			FileAccess fileAccess = getItem(position);
			if (fileAccess.getType() == FileAccess.TYPE_AD) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public int getCount() {
			// The count comes from the base class's data count, not from the base class's
			// getCount.
			return super.getDataCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base getView is called only for its side effects; the view it returns is
			// discarded.
			super.getView(position, convertView, parent);

			getViewShowAD(position, convertView, parent);

			FileAccess data = getItem(position);
			ViewHolder holder;
			// Rows are recycled: a new view gets a ViewHolder stored in its tag, and a reused one
			// gets its holder back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.item_listview_send,
								parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.fileAccess = data;

			// The extension icon is set first; for image files the loader then loads the file
			// itself into the same view, also passing the icon resource.
			int fileIcon = Util.getFileExtensionImage(data.getPath());
			holder.ivType.setImageResource(fileIcon);
			holder.tvName.setText(Util.getFileName(data.getPath()));

			if (Util.isImage(data.getPath())) {
				utilImageLoader
						.displayImage(
								ImageDownloader.Scheme.FILE.wrap(data.getPath()),
								holder.ivType, fileIcon);
			}

			switch (type) {
			case NORMAL:
				// Waiting and failed records show a cloud icon, an uploading record shows the
				// spinner instead, and a finished record shows the done icon.
				int status = data.getStatus();//传送状态
				switch (status) {
				case FileAccess.STATUS_NORMAL:// 等待中
					holder.ivStatus.setVisibility(View.VISIBLE);
					holder.ivStatus.setImageResource(R.drawable.ic_cloud_queue_gray);
					holder.rlLoading.setVisibility(View.GONE);
					break;
				case FileAccess.STATUS_UPLOADING:// 传送中
					holder.ivStatus.setVisibility(View.GONE);
					holder.rlLoading.setVisibility(View.VISIBLE);
					break;
				case FileAccess.STATUS_FAIL:// 传送失败
					holder.ivStatus.setVisibility(View.VISIBLE);
					holder.ivStatus.setImageResource(R.drawable.ic_cloud_off_gray);
					holder.rlLoading.setVisibility(View.GONE);
					break;
				case FileAccess.STATUS_UPLOADED:// 传送成功
					holder.ivStatus.setVisibility(View.VISIBLE);
					holder.ivStatus.setImageResource(R.drawable.ic_cloud_done_yellow);
					holder.rlLoading.setVisibility(View.GONE);
					break;
				default:
					holder.ivStatus.setVisibility(View.GONE);
					holder.rlLoading.setVisibility(View.GONE);
					break;
				}
				holder.ivSelector.setVisibility(View.GONE);
				break;
			case EDIT:
				holder.ivStatus.setVisibility(View.GONE);
				holder.rlLoading.setVisibility(View.GONE);
				holder.ivSelector.setVisibility(View.VISIBLE);
				// The box is checked when selectedData contains this record, so the check follows
				// FileAccess equality.
				holder.ivSelector.setSelected(selectedData.contains(data));
				break;
			}

			return convertView;
		}

		/**
		 * 更新传送状态
		 * @param id
		 * @param status
		 */
		void updateStatus(int id, int status) {
			// -1 is the default id when a broadcast has no id extra.
			if (id == -1) {
				return;
			}
			// 未找到时定位到最后一项
			int index = -1;
			// The loop leaves index on the match, or on the last row when no id matches. For ids
			// 5, 7 and 9, id 7 gives index 1 and updates that record, while id 42 gives index 2.
			// An empty list leaves index at -1, so no scroll happens.
			for (int i = 0; fileAccessList != null
					&& i < fileAccessList.size(); i++) {
				FileAccess fileAccess = fileAccessList.get(i);
				if (id == fileAccess.getId()) {
					index = i;
					fileAccess.setStatus(status);
					break;
				}
				index = i;
			}
			// In edit mode the new status is stored in memory, but the rows are not redrawn, so
			// the selection boxes stay shown.
			if (type == EDIT) {// 编辑模式下，不刷新列表
				return;
			}
			notifyDataSetChanged();
			final int scrollPosition = index;
			// The scroll is posted so that it runs after the list has handled the data change.
			pullRefreshListView.post(new Runnable() {

				@Override
				public void run() {
					if (scrollPosition < 0) {
						return;
					}
					ListView listView = (ListView) pullRefreshView.pullListView
							.getAbsPullView();
					listView.smoothScrollToPosition(scrollPosition);
				}
			});
		}

		void notifyDataSetChangedDelete() {
			// Edit mode ends before the delete task starts.
			type = NORMAL;
			handleLoading = executor.execute(getActivity(),
					new RequestTask<String, Integer, Boolean>() {

						@Override
						protected Boolean doInBackground(String... params) {
							if (selectedData.isEmpty()) {
								return true;
							} else {
								for (int i = 0; i < selectedData.size(); i++) {
									FileAccess fileAccess = selectedData.get(i);
									// A record leaves cacheData only if it has an id and
									// deleteFile reports at least one row removed; records that
									// failed to delete stay visible.
									if (fileAccess.getId() != null
											&& utilFileAccess
													.deleteFile(fileAccess
															.getId()) > 0) {
										cacheData.remove(fileAccess);
									}
								}
								selectedData.clear();
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							// Shows the trimmed cacheData without querying storage again.
							onLoadingSuccess(cacheData);
						}
					});
		}

		void notifyDataSetChangedSelector() {
			// Each entry into edit mode starts with nothing selected.
			selectedData.clear();
			type = EDIT;
			notifyDataSetChanged();
		}

		void notifyDataSetChangedSelectAll() {
			handleLoading = executor.execute(getActivity(),
					new RequestTask<String, Integer, List<MyFile>>() {

						@Override
						protected List<MyFile> doInBackground(String... params) {
							// Works as a toggle: when every row is selected the selection is
							// emptied, otherwise each row with an id that is not yet selected is
							// added. With 10 rows and 3 selected, 7 are added, which gives 10.
							if (selectedData.size() == getCount()) {
								selectedData.clear();
							} else {
								for (int i = 0; i < getCount(); i++) {
									FileAccess fileAccess = getItem(i);
									if (fileAccess.getId() != null
											&& !selectedData.contains(fileAccess)) {
										selectedData.add(fileAccess);
									}
								}
							}
							return null;
						}

						@Override
						protected void onPostExecute(List<MyFile> result) {
							// Redraws the boxes and refreshes the bar's count and the label of its
							// select-all button.
							notifyDataSetChanged();
							dialogBottomBar.setSelectedCount(selectedData.size());
						}
					});

		}

		void notifyDataSetChangedUpload() {
			// Runs even with an empty selection, in which case it only leaves edit mode and
			// redraws from cacheData.
			type = NORMAL;

			executor.execute(getActivity(),
					new RequestTask<String, Integer, Boolean>() {

						@Override
						protected Boolean doInBackground(String... params) {
							if (selectedData.isEmpty()) {
							} else {
								for (int i = 0; i < selectedData.size(); i++) {
									FileAccess fileAccess = selectedData.get(i);
									// Each selected record is set to the waiting state both in
									// storage and in the in-memory object that the row displays.
									utilFileAccess.updateTransferStatus(fileAccess.getId(), FileAccess.STATUS_NORMAL);
									fileAccess.setStatus(FileAccess.STATUS_NORMAL);
								}
								selectedData.clear();
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							onLoadingSuccess(cacheData);
							// Tells other receivers that send records changed.
							broadcastManager.sendBroadcast(Constants.ACTION_UPDATE_SEND_RECORD);
						}
					});
		}

		void getViewShowAD(int position, View convertView, ViewGroup parent) {
			if (!Constants.isShowAD()) {
				return;
			}
			// random lies in 0 to 9999, and a remainder of 0 happens for 0, 1000 and so on up to
			// 9000, which is 10 of 10000 values. So about one getView call in a thousand loads the
			// alert ad.
			int random = (int) (Math.random() * 10000);
			if ((random % 1000) == 0) {// 每隔1000间隔随机一次
				UtilADView.loadAlertADView(getActivity());
			}
		}

		/**
		 * The click listener sits on R.id.layout, and fileAccess is rebound on every getView, so a
		 * click acts on the record currently shown.
		 */
		class ViewHolder implements android.view.View.OnClickListener {
			FileAccess fileAccess;
			ImageView ivType;
			ImageView ivStatus;
			ImageView ivSelector;
			RelativeLayout rlLoading;
			TextView tvName;

			public ViewHolder(View convertView) {
				ivType = (ImageView) convertView.findViewById(R.id.icon);
				ivStatus = (ImageView) convertView.findViewById(R.id.iv_status);
				tvName = (TextView) convertView.findViewById(R.id.name);
				rlLoading = (RelativeLayout) convertView
						.findViewById(R.id.rl_loading);
				ivSelector = (ImageView) convertView
						.findViewById(R.id.iv_selector);
				convertView.findViewById(R.id.layout)
						.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// In edit mode a click toggles the record in selectedData; otherwise it opens the
				// detail dialog for the record's file path.
				if (type == EDIT) {
					if (selectedData.contains(fileAccess)) {
						selectedData.remove(fileAccess);
					} else {
						selectedData.add(fileAccess);
					}
					notifyDataSetChanged();
					dialogBottomBar.setSelectedCount(selectedData.size());
				} else {
					DialogFileDetail dialogFileDetail = new DialogFileDetail(
							getActivity(), new File(fileAccess.getPath()),
							false);
					dialogFileDetail.show();
				}
			}
		}
	}

	public boolean onBackPressed() {
		// Reports whether the bottom bar is showing, using the same test as isShowBottomBar.
		return dialogBottomBar != null && dialogBottomBar.isShowing();
	}

	public boolean isShowBottomBar() {
		return dialogBottomBar == null ? false : dialogBottomBar.isShowing();
	}

	/**
	 * Null until edit mode is first entered; each time rl_menu0 is chosen with rows present, a new
	 * bar replaces the old one.
	 */
	DialogBar dialogBottomBar;

	/**
	 * Bottom action bar used while in edit mode, with buttons wired to the listener given by
	 * onClick.
	 */
	class DialogBar extends Dialog {
		View.OnClickListener listener;
		TextView tvSelected;

		public DialogBar(Context context, View.OnClickListener listener) {
			super(context, R.style.dialog);
			this.listener = listener;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_bar_filelistsend);
			tvSelected = (TextView) findViewById(R.id.tv_selected);

			Window window = getWindow();
			// A window that is not focusable also passes touches outside it to the window behind,
			// so the rows stay tappable while the bar is shown.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			window.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams wl = window.getAttributes();
			// The bar fills the screen width and is 48 dp tall at the bottom.
			wl.width = Util.widthPixels;
			wl.height = Util.dpToPx(48);
			window.setAttributes(wl);

			// The bar can't be cancelled by touch or the back key; only cancel, delete or resend
			// dismiss it.
			setCanceledOnTouchOutside(false);
			setCancelable(false);

			findViewById(R.id.tv_cancel).setOnClickListener(listener);
			findViewById(R.id.tv_all).setOnClickListener(listener);
			findViewById(R.id.tv_delete).setOnClickListener(listener);
			findViewById(R.id.ll_translate).setOnClickListener(listener);
		}

		void setSelectedCount(int selectedCount) {
			// The select-all button reads "deselect" once every row is selected, and the count
			// text stays empty when nothing is selected.
			if (selectedCount == adapter.getCount()) {
				((TextView) findViewById(R.id.tv_all)).setText("不选");
			} else {
				((TextView) findViewById(R.id.tv_all)).setText("全选");
			}
			String text = "";
			if (selectedCount > 0) {
				text = String.format("已选择%1$d个文件", selectedCount);
			}
			tvSelected.setText(text);
		}
	}

	/**
	 * Light-dimmed menu at the top right, which closes on an outside touch or the back key.
	 */
	class DialogMore extends Dialog implements View.OnClickListener {
		View.OnClickListener listener;

		public DialogMore(Context context, View.OnClickListener listener) {
			super(context, R.style.dialog);
			this.listener = listener;

			Window window = getWindow();
			window.setGravity(Gravity.TOP | Gravity.RIGHT);
			WindowManager.LayoutParams lp = window.getAttributes();
			window.setAttributes(lp);
			window.setDimAmount(0.05f);
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			setCanceledOnTouchOutside(true);
			setCancelable(true);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_more_filelistsend);
			findViewById(R.id.rl_menu0).setOnClickListener(this);
			findViewById(R.id.rl_menu1).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The tag lets the shared listener know which dialog to dismiss.
			v.setTag(this);
			listener.onClick(v);
		}
	}
}
