/*
 * Shows received files in a pull-to-refresh list, with a banner and in-list ad rows when ads are
 * enabled. Rows are read from UtilFileAccess on background tasks, first when a tab-change
 * broadcast with type 2 arrives while the list is empty. After that, receive broadcasts mark
 * matching rows as downloading or downloaded, or insert new rows at the top. A top-right menu
 * dialog offers edit mode, clearing and deleting. Edit mode opens a bottom bar dialog whose
 * buttons select all, cancel or delete the selected rows, and the adapter cancels its unfinished
 * task before starting a load, clean or delete.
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.activity.DialogFileDetail;
import com.talretra.wifishare.ads.MyADAlert;
import com.talretra.wifishare.ads.UtilADView;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.common.FileAccess;
import com.talretra.wifishare.util.Util;
import com.talretra.wifishare.util.UtilFileAccess;
import com.talretra.wifishare.util.UtilImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.dalvoro.net.HttpAsyncExecutor;
import com.dalvoro.util.UtilDateTime;
import com.dalvoro.util.DalvoRoBroadcastManager;
import com.dalvoro.view.pullrefresh.AbsPullListView;
import com.dalvoro.view.pullrefresh.AbsPullRefreshListView;
import com.dalvoro.view.pullrefresh.PullRefreshAdapterAbsListView;
import com.dalvoro.view.pullrefresh.PullRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentReceive extends BaseFragment implements DalvoRoBroadcastManager.Receiver<Object>, OnClickListener {

    /**
     * Hosts the adapter's rows and the loading, empty and error views configured in
     * initializingView.
     */
    PullRefreshListView pullRefreshListView;
    UtilFileAccess utilFileAccess;
    UtilImageLoader utilImageLoader;
    /**
     * Created once with the root view and reused whenever the view is handed out again.
     */
    MyAdapter adapter;
    /**
     * Null until edit mode is first entered; isShowBottomBar treats null as not showing.
     */
    DialogBar dialogBottomBar;
    /**
     * The list given to the adapter at construction; new-file inserts and the delete tasks read
     * this list directly.
     */
    List<FileAccess> fileAccessList = new ArrayList<FileAccess>();
    /**
     * Cached across onCreateView calls so the list and its data survive the fragment's view being
     * recreated.
     */
    View rootView;
    private ActivityMain activity;
    private DalvoRoBroadcastManager broadcastManager;
    FrameLayout flADTop;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting activity to be ActivityMain; the utilities and broadcast
        // manager all use it as their context.
        activity = (ActivityMain) getActivity();
        utilFileAccess = new UtilFileAccess(activity);
        utilImageLoader = new UtilImageLoader(activity);
        broadcastManager = DalvoRoBroadcastManager.getInstance(activity);
        // All three registrations are removed together in onDestroy; each action is handled in
        // onReceiveDalvoRoBroadcast.
        broadcastManager.registerReceiver(this, Constants.ACTION_MAIN_TAB_CHANGE);
        broadcastManager.registerReceiver(this, Constants.ACTION_FILE_RECEIVE_NEW);
        broadcastManager.registerReceiver(this, Constants.ACTION_FILE_RECEIVE_END);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates and configures the view; later calls reuse it and only reload
        // the banner ad.
        if(rootView == null) {
            rootView = initializingView(inflater, container);
            initializingData();
        } else {
            initializingData();
        }
        // A reused root view may still be attached to the container of an earlier view; Android
        // refuses to add a view that already has a parent, so it is detached first.
        ViewGroup vp = (ViewGroup) rootView.getParent();
        if (vp != null) vp.removeView(rootView);
        return rootView;
    }

    private View initializingView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_file_list_receive, container, false);
        pullRefreshListView = (PullRefreshListView) view.findViewById(R.id.plv_data);
        flADTop = (FrameLayout) view.findViewById(R.id.fl_0);
        view.findViewById(R.id.iv_more).setOnClickListener(this);

        // A page size of 500 means one page request normally holds the whole received list.
        adapter = new MyAdapter(pullRefreshListView, fileAccessList);
        adapter.setPageSize(500);

        // Styles the loading, error and empty states of the list and the adapter's load-more and
        // no-more footers with one gray color and fixed text sizes.
        int textColor = ActivityCompat.getColor(activity, R.color.color_text_gray);
        pullRefreshListView.loadingView.errorImageView.setImageResource(R.drawable.loading_error);
        pullRefreshListView.loadingView.errorHint.setTextColor(textColor);
        pullRefreshListView.loadingView.errorHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        pullRefreshListView.loadingView.errorBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        pullRefreshListView.loadingView.emptyImageView.setImageResource(R.drawable.loading_empty_order);
        pullRefreshListView.loadingView.emptyHint.setTextColor(textColor);
        pullRefreshListView.loadingView.emptyHint.setText("没有相关文件~");
        pullRefreshListView.loadingView.emptyHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        pullRefreshListView.loadingView.emptyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        pullRefreshListView.loadingView.loadingHint.setText("加载中 请稍后...");
        pullRefreshListView.loadingView.loadingHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        adapter.loadingMoreView.loadingText.setTextColor(textColor);
        adapter.loadingMoreView.loadingText.setText("加载更多....");
        adapter.loadingMoreView.loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        adapter.notMoreView.textView.setTextColor(textColor);
        adapter.notMoreView.textView.setText("文件加载完毕");
        adapter.notMoreView.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        return view;
    }

    private void initializingData() {
        // Called on every onCreateView, so the banner is loaded again each time the view is handed
        // out.
        if(Constants.isShowAD()) {
            UtilADView.loadBannerADView(getActivity(), flADTop);
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeat taps, and ignores the menu while the edit bottom bar is showing so
        // edit mode cannot be restarted on top of itself.
        if(UtilDateTime.isClickFast()) return;
        if(isShowBottomBar())
            return;

        switch (v.getId()) {
            case R.id.iv_more:
                // Each menu item acts only when the adapter has rows, and the menu dialog always
                // closes afterwards.
                new DialogMore(getActivity(), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // DialogMore sets itself as the clicked view's tag before forwarding the
                        // click, which is how this listener reaches the dialog to dismiss it.
                        DialogMore more = (DialogMore) v.getTag();
                        switch (v.getId()) {
                            case R.id.rl_menu0:
                                if(adapter.getCount() > 0) {
                                    // Switches rows to selection mode, then opens the bottom bar
                                    // whose cancel clears the selection before the delete-selected
                                    // pass, so cancel ends edit mode without removing anything.
                                    adapter.notifyDataSetChangedEdit();
                                    dialogBottomBar = new DialogBar(getActivity(), new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            switch (v.getId()) {
                                                case R.id.tv_cancel:
                                                    adapter.selectedData.clear();
                                                    adapter.notifyDataSetChangedDeleteSelected();
                                                    dialogBottomBar.dismiss();
                                                    break;
                                                case R.id.tv_all:
                                                    adapter.notifyDataSetChangedSelectAll();
                                                    break;
                                                case R.id.tv_delete:
                                                    adapter.notifyDataSetChangedDeleteSelected();
                                                    dialogBottomBar.dismiss();
                                                    break;
                                            }
                                        }
                                    });
                                    dialogBottomBar.show();
                                }
                                more.dismiss();
                                break;
                            case R.id.rl_menu1:
                                if(adapter.getCount() > 0) {
                                    // Clears the receive records and reloads; unlike the next
                                    // item, no files are deleted from disk here.
                                    adapter.notifyDataSetChangedClean();
                                }
                                more.dismiss();
                                break;
                            case R.id.rl_menu2:
                                if(adapter.getCount() > 0) {
                                    // Deletes the files of every row loaded in the list from disk,
                                    // then clears the records and reloads.
                                    adapter.notifyDataSetChangedDelete();
                                }
                                more.dismiss();
                                break;
                        }
                    }
                }).show();
                break;
        }

    }

    @Override
    public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object object) {
        String action = intent.getAction();
        switch (action) {
            case Constants.ACTION_MAIN_TAB_CHANGE:
                // Type 2 is the tab value that initializes this page. Once it is seen, later
                // new-file broadcasts may trigger loading, and the first page loads only if
                // nothing has been loaded yet.
                if (DalvoRoBroadcastManager.getTypeExtras(intent) == 2) {
                    adapter.isInitPageData = true;
                    if (adapter.getDataCount() < 1) {
                        adapter.initializingData();
                    }
                }
                break;
            case Constants.ACTION_FILE_RECEIVE_NEW:
                // The broadcast's object is cast to FileAccess, so senders of these two actions
                // must attach one; null is ignored by both adapter methods.
                adapter.notifyDataSetChangedNew((FileAccess) object);
                break;
            case Constants.ACTION_FILE_RECEIVE_END:
                adapter.notifyDataSetChangedEnd((FileAccess) object);
                break;
        }
    }

    public boolean isShowBottomBar() {
        if(dialogBottomBar == null) return false;
        return dialogBottomBar.isShowing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this receiver from every action registered in onCreate.
        broadcastManager.unregisterReceiver(this);
    }

    public boolean onBackPressed() {
        return false;
    }

    class MyAdapter extends PullRefreshAdapterAbsListView<FileAccess> {

        /**
         * Handle of the latest background task started by the adapter; loads, clean and delete
         * cancel it first if it is still running.
         */
        HttpAsyncExecutor.RequestHandle handleLoading;
        final static int NORMAL = 1;
        final static int EDIT = 2;
        /**
         * NORMAL shows per-file status icons and opens file details on tap; EDIT shows selectors
         * and toggles selection on tap.
         */
        int type = NORMAL;
        /**
         * Written by the loading task's background step and read back in its post-execute step.
         */
        List<FileAccess> cacheData;
        /**
         * Files picked in edit mode; cleared on entering edit mode and on cancel.
         */
        List<FileAccess> selectedData = new ArrayList<>();
        /**
         * Stays false until the tab-change broadcast marks this page initialized, and gates
         * loading from new-file broadcasts.
         */
        boolean isInitPageData = false;

        public MyAdapter(AbsPullRefreshListView<AbsPullListView> pullRefreshListView, List<FileAccess> listData) {
            super(pullRefreshListView, listData);
        }

        @Override
        public void loadingPageData(final int currentPage, final int pageSize) {
            // Cancels an earlier unfinished task so that an older result cannot arrive after this
            // page.
            if(handleLoading != null) {
                if(!handleLoading.isCancelled() && !handleLoading.isFinished())
                    handleLoading.cancel();
            }
            handleLoading = executor.execute(getActivity(), new HttpAsyncExecutor.RequestTask<String, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    cacheData = utilFileAccess.getAllFileReceive(currentPage, pageSize);
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // A cancelled load drops its result instead of passing it to onLoadingSuccess.
                    if (isCancelled()) return;
                    onLoadingSuccess(cacheData);
                }
            });
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is an ad row and type 1 a file row, matching getItemViewType.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With ads on, positions 2, 12, 22 and so on are ad rows; positions 0 and 1 give
            // negative remainders in Java, so they are never ads.
            if(Constants.isShowAD() && ((position - 2) % 10) == 0)
                return 0;
            return 1;
        }

        @Override
        public int getCount() {
            // Counts data rows, plus the ad rows among them when ads are on: 3 files take rows 0
            // to 3 with the ad at 2, and 12 files rows 0 to 13 with ads at 2 and 12.
            int count = getDataCount();
            return Constants.isShowAD() && count > 2 ? count + (count - 3) / 9 + 1 : count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Runs the base getView and the random ad check before building the row itself;
            // getItemView is not used for rows.
            super.getView(position, convertView, parent);
            getViewShowAD(position, convertView, parent);
            if(getItemViewType(position) == 0) {
                // An ad row loads its ad only when its view is first inflated; a recycled ad view
                // is returned as it is.
                if(convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_ad_card, parent, false);
                    ViewGroup flAD = (ViewGroup) convertView.findViewById(R.id.fl_0);
                    UtilADView.loadItemADView(activity, flAD, 1);
                }
                return convertView;
            }
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_listview_receive, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A file row's data index skips the ad rows above it.
            FileAccess m = getItemData(Constants.isShowAD() && position > 2 ? position - (position - 3) / 10 - 1 : position);
            holder.fileAccess = m;
            int icon = Util.getFileExtensionImage(m.getPath());

            // Any pending thumbnail load for a recycled view is cancelled first, so an image for
            // an earlier row cannot land on this one.
            utilImageLoader.cancelDisplayTask(holder.ivType);
            holder.ivType.setImageResource(icon);
            holder.tvName.setText(Util.getFileName(m.getPath()));

            if (Util.isImage(m.getPath()) || Util.isVideo(m.getPath())) {
                // Only a downloaded file gets a real thumbnail. That status is set when the
                // receive-end broadcast arrives for this file.
                if (m.getStatus() == FileAccess.STATUS_DOWNLOADED) {
                    utilImageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(m.getPath()), holder.ivType, icon);
                } else {
                    utilImageLoader.cancelDisplayTask(holder.ivType);
                    holder.ivType.setImageResource(icon);
                }
            }
            // Edit mode hides both status views and shows the selector, checked when the row's
            // file is in selectedData.
            switch (type) {
                case NORMAL:
                    switch (m.getStatus()) {
                        case FileAccess.STATUS_NORMAL:
                            holder.ivStatus.setVisibility(View.VISIBLE);
                            holder.ivStatus.setImageResource(R.drawable.ic_cloud_queue_gray);
                            holder.rlLoading.setVisibility(View.GONE);
                            break;
                        case FileAccess.STATUS_FAIL:
                            holder.ivStatus.setVisibility(View.VISIBLE);
                            holder.ivStatus.setImageResource(R.drawable.ic_cloud_off_gray);
                            holder.rlLoading.setVisibility(View.GONE);
                            break;
                        // Downloading is set when a new-file broadcast matches an existing row. It
                        // shows the progress layout instead of an icon.
                        case FileAccess.STATUS_DOWNLOADING:
                            holder.ivStatus.setVisibility(View.GONE);
                            holder.rlLoading.setVisibility(View.VISIBLE);
                            break;
                        case FileAccess.STATUS_DOWNLOADED:
                            holder.ivStatus.setVisibility(View.VISIBLE);
                            // Downloaded keeps the status view visible but with no image.
                            holder.ivStatus.setImageResource(0);
                            holder.rlLoading.setVisibility(View.GONE);
                            break;
                        default:
                            holder.ivStatus.setVisibility(View.GONE);
                            holder.rlLoading.setVisibility(View.GONE);
                    }
                    holder.ivSelector.setVisibility(View.GONE);
                    break;
                case EDIT:
                    holder.ivStatus.setVisibility(View.GONE);
                    holder.rlLoading.setVisibility(View.GONE);
                    holder.ivSelector.setVisibility(View.VISIBLE);
                    holder.ivSelector.setSelected(selectedData.contains(m));
                    break;
            }

            return convertView;
        }

        public void notifyDataSetChangedNew( FileAccess fileAccess) {
            // Checks run in order: null input, an active load, then an empty list. While a page is
            // loading, the broadcast is dropped and the loaded page is relied on instead.
            if (fileAccess == null) return;
            if (isLoadingData()) return;
            if (getCount() < 1) {//必须初始化类据，否则加载会有问题
                // With no rows, the whole page is loaded from the store rather than inserting one
                // row, but only once the tab has been initialized.
                if (!adapter.isInitPageData) return;
                initializingData();
                return;
            }

            // A file already in the list is only marked as downloading; it is not inserted a
            // second time.
            for (int i = 0; i < getListData().size(); i++) {
                FileAccess m = getItem(i);
                if (fileAccess.getId().equals(m.getId())) {
                    m.setStatus(FileAccess.STATUS_DOWNLOADING);
                    notifyDataSetChanged();
                    return;
                }
            }

            if (getListData().isEmpty()) {
                List<FileAccess> fileAccessList = new ArrayList<>();
                fileAccessList.add(fileAccess);
                onLoadingSuccess(fileAccessList);
            } else {
                // The new file goes to the front of the fragment's list, so it appears first
                // without reloading from the store.
                fileAccessList.add(0, fileAccess);
                notifyDataSetChanged();

                // In edit mode the list is not scrolled, which keeps the user's place while
                // selecting.
                if(type == EDIT) return;

                // Posted so the scroll runs after the list has taken in the new row.
                FragmentReceive.this.pullRefreshListView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ListView) FragmentReceive.this.pullRefreshListView.pullListView.getAbsPullView()).smoothScrollToPosition(0);
                    }
                });
            }

        }

        public void notifyDataSetChangedEnd( FileAccess fileAccess) {
            if (isLoadingData()) return;
            if (fileAccess == null) return;
            if (getCount() < 1) return;

            // Marks the matching row as downloaded so getView shows its thumbnail; the list is
            // refreshed even when no row matches.
            for (int i = 0; i < getListData().size(); i++) {
                FileAccess m = getItem(i);
                if (fileAccess.getId().equals(m.getId())) {
                    m.setStatus(FileAccess.STATUS_DOWNLOADED);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        public void notifyDataSetChangedEdit() {
            // Each entry into edit mode starts with an empty selection.
            selectedData.clear();
            this.type = EDIT;
            notifyDataSetChanged();
        }

        public void notifyDataSetChangedClean() {
            if(handleLoading != null) {
                if(!handleLoading.isCancelled() && !handleLoading.isFinished())
                    handleLoading.cancel();
            }
            handleLoading = executor.execute(getActivity(), new HttpAsyncExecutor.RequestTask<String, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    // Only the store call runs here, with no file deletes, and the page is then
                    // reloaded from the store.
                    utilFileAccess.cleanAllFileReceive();
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    MyAdapter.this.initializingData();
                }
            });
        }

        public void notifyDataSetChangedDelete() {
            if(handleLoading != null) {
                if(!handleLoading.isCancelled() && !handleLoading.isFinished())
                    handleLoading.cancel();
            }
            handleLoading = executor.execute(getActivity(), new HttpAsyncExecutor.RequestTask<String, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    // Walks the fragment's loaded list on the background thread and deletes each
                    // file by its path before clearing the records.
                    for (int i = 0; i < fileAccessList.size(); i++) {
                        FileAccess fileAccess = fileAccessList.get(i);
                        File file = new File(fileAccess.getPath());
                        file.delete();
                    }

                    utilFileAccess.cleanAllFileReceive();
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    MyAdapter.this.initializingData();
                }
            });
        }

        /**
         * Leaves edit mode. The result is the current list minus the selected rows. It replaces the
         * list contents through onLoadingSuccess. With nothing selected (cancel) the list stays.
         */
        public void notifyDataSetChangedDeleteSelected() {
            type = NORMAL;
            if(handleLoading != null) {
                if(!handleLoading.isCancelled() && !handleLoading.isFinished())
                    handleLoading.cancel();
            }
            handleLoading = executor.execute(getActivity(), new HttpAsyncExecutor.RequestTask<String, Integer, List<FileAccess>>() {
                @Override
                protected List<FileAccess> doInBackground(String... params) {
                    // Cancel clears the selection before calling here, so this branch returns a
                    // copy of the current list and nothing is deleted.
                    if(selectedData.isEmpty()) {
                        return new ArrayList<>(FragmentReceive.this.fileAccessList);
                    }

                    // Each selected file is removed from disk and then its record from the store
                    // by id.
                    for (int i = 0; i < selectedData.size(); i++) {
                        FileAccess fileAccess = selectedData.get(i);
                        File file = new File(fileAccess.getPath());
                        file.delete();
                        utilFileAccess.deleteFile(fileAccess.getId());
                    }

                    List<FileAccess> fileAccessList = new ArrayList<>();
                    // Rows are kept unless selectedData contains them, so the result matches the
                    // store without reloading it.
                    for(FileAccess fileAccess : FragmentReceive.this.fileAccessList) {
                        if(selectedData.contains(fileAccess))
                            continue;
                        fileAccessList.add(fileAccess);
                    }
                    return fileAccessList;
                }

                @Override
                protected void onPostExecute(List<FileAccess> dataList) {
                    MyAdapter.this.onLoadingSuccess(dataList);
                }
            });
        }

        void notifyDataSetChangedSelectAll() {
            // Unlike the other tasks, this one starts without cancelling the current handle; it
            // only replaces it.
            handleLoading = executor.execute(getActivity(), new HttpAsyncExecutor.RequestTask<String, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    // Acts as a toggle: with 5 rows and all 5 selected the selection is cleared,
                    // while with 3 of 5 selected the other 2 are added.
                    if(selectedData.size() == getDataCount()) {
                        selectedData.clear();
                    } else {
                        for (int i = 0; i < getDataCount(); i++) {
                            FileAccess fileAccess = getItem(i);
                            if (!selectedData.contains(fileAccess))
                                selectedData.add(fileAccess);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    notifyDataSetChanged();
                    // Updates the selected-count text and flips the select-all label to match the
                    // new selection.
                    dialogBottomBar.setSelectedCount(selectedData.size());
                }
            });
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // Returns null because getView builds every row itself.
            return null;
        }

        void getViewShowAD(int position, View convertView, ViewGroup parent) {
            if(!Constants.isShowAD()) return;
            // The random value is 0 to 9999, and ten of those values are multiples of 1000, so
            // each getView call has a 1 in 1000 chance to show the alert and toast.
            if(((int) (Math.random() * 10000) % 1000) == 0) {
                new MyADAlert(FragmentReceive.this.getActivity());
                Toast.makeText(getActivity(), "请稍后...", Toast.LENGTH_SHORT).show();
            }
        }

        class ViewHolder implements View.OnClickListener {
            ImageView ivType, ivStatus, ivSelector;
            TextView tvName;
            /**
             * Reassigned on every getView, so a tap always acts on the file currently bound to
             * this row.
             */
            FileAccess fileAccess;
            RelativeLayout rlLoading;

            public ViewHolder(View view) {
                ivType = (ImageView) view.findViewById(R.id.icon);
                ivStatus = (ImageView) view.findViewById(R.id.iv_status);
                tvName = (TextView) view.findViewById(R.id.name);
                rlLoading = (RelativeLayout) view.findViewById(R.id.rl_loading);
                ivSelector = (ImageView) view.findViewById(R.id.iv_selector);
                view.findViewById(R.id.layout).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // In normal mode a tap opens the file's detail dialog. In edit mode it toggles the
                // file's selection, redraws and updates the bar's count.
                switch (type) {
                    case NORMAL:
                        new DialogFileDetail(getActivity(), new File(fileAccess.getPath()), false).show();
                        break;
                    case EDIT:
                        if (selectedData.contains(fileAccess))
                            selectedData.remove(fileAccess);
                        else
                            selectedData.add(fileAccess);
                        notifyDataSetChanged();
                        dialogBottomBar.setSelectedCount(selectedData.size());
                        break;
                }

            }

        }

    }

    class DialogBar extends Dialog {
        TextView tvSelected;
        View.OnClickListener listener;

        public DialogBar(Context context, View.OnClickListener listener) {
            super(context, R.style.dialog);
            this.listener = listener;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_bar_filelistreceive);
            tvSelected = (TextView) findViewById(R.id.tv_selected);
            Window window = getWindow();
            // A not-focusable window also lets touches outside it reach the list behind, so rows
            // stay tappable for selection while the bar is showing.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams p = window.getAttributes();
            // A full-width strip 48dp high pinned to the bottom of the screen.
            p.width = Util.widthPixels;
            p.height = Util.dpToPx(48);
            window.setAttributes(p);

            // Cannot be closed by back or an outside touch; only its cancel and delete buttons
            // dismiss it.
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            findViewById(R.id.tv_cancel).setOnClickListener(listener);
            findViewById(R.id.tv_all).setOnClickListener(listener);
            findViewById(R.id.tv_delete).setOnClickListener(listener);
        }

        void setSelectedCount(int number) {
            final String fullSelect = "全选", noneSelect = "不选";
            // The select-all label switches to its deselect text when every row is selected; with
            // zero rows and zero selected the two values also match.
            if (number == adapter.getDataCount()) {
                ((TextView) findViewById(R.id.tv_all)).setText(noneSelect);
            } else {
                ((TextView) findViewById(R.id.tv_all)).setText(fullSelect);
            }
            // The count text is empty when nothing is selected.
            tvSelected.setText(number > 0 ? String.format("已选择%1$d个文件", number) : "");
        }
    }

    class DialogMore extends Dialog implements OnClickListener {
        View.OnClickListener listener;

        public DialogMore(Context context, View.OnClickListener listener) {
            super(context, R.style.dialog);
            this.listener = listener;
            // Window placement is set in the constructor: top-right with a faint dim behind,
            // closed by back or an outside touch.
            Window window = getWindow();
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
            window.setAttributes(window.getAttributes());
            window.setDimAmount(0.05f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            setCanceledOnTouchOutside(true);
            setCancelable(true);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_more_receive);

            findViewById(R.id.rl_menu0).setOnClickListener(this);
            findViewById(R.id.rl_menu1).setOnClickListener(this);
            findViewById(R.id.rl_menu2).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Stores the dialog on the clicked view so the shared listener can dismiss it.
            v.setTag(this);
            listener.onClick(v);
        }

    }
}
