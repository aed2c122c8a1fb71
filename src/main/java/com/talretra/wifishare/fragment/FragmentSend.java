/*
 * Shows a title and two icons above a container that holds one of two file-list child fragments,
 * local or send. onCreate registers for ACTION_TRANSLATE_TYPE, the first onCreateView sends it
 * once, and each receipt flips type and swaps the child. Icon clicks either go to the active child
 * or send the action again, and back presses go to the active child.
 */
package com.talretra.wifishare.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.dalvoro.util.UtilDateTime;
import com.dalvoro.util.DalvoRoBroadcastManager;

public class FragmentSend extends BaseFragment implements
        DalvoRoBroadcastManager.Receiver<Object>,
        View.OnClickListener {

    /**
     * This fragment both sends and receives this action, and each receipt toggles between the two
     * lists.
     */
    public final static String ACTION_TRANSLATE_TYPE = "com.talretra.wifishare.fragment.FragmentSend.ACTION_TRANSLATE_TYPE";

    private static final int TYPE_LOCAL = 1;
    private static final int TYPE_SEND = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        broadcastManager = DalvoRoBroadcastManager.getInstance(activity);
        broadcastManager.registerReceiver(this, ACTION_TRANSLATE_TYPE);
    }

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so the initial broadcast runs only the
        // first time.
        if (rootView == null) {
            rootView = initializingView(inflater, container);
            initializingData();
            broadcastManager.sendBroadcast(ACTION_TRANSLATE_TYPE);
        } else {
            initializingData();
        }
        // A kept view may still be attached from an earlier pass, and Android will not add a view
        // that already has a parent.
        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(rootView);
        }
        return rootView;
    }

    TextView tvTitle;

    private View initializingView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_sended, container, false);
        tvTitle = view.findViewById(R.id.tv_sended_title);
        ivTranslate = view.findViewById(R.id.iv_setting_send);
        ivTranslate.setOnClickListener(this);
        view.findViewById(R.id.iv_more).setOnClickListener(this);
        return view;
    }

    private void initializingData() {
    }

    @Override
    public void onClick(View v) {
        // Clicks flagged by UtilDateTime.isClickFast() are dropped before either branch runs.
        if (UtilDateTime.isClickFast()) return;
        switch (v.getId()) {
            case R.id.iv_more:
                // While type is still 0, neither case matches and the click does nothing.
                switch (type) {
                    case TYPE_SEND:
                        fragmentFileListSend.onClick(v);
                        break;
                    case TYPE_LOCAL:
                        fragmentFileListLocal.onClick(v);
                        break;
                }
                break;
            case R.id.iv_setting_send:
                // Switching is refused while either child reports its bottom bar shown.
                if (fragmentFileListSend != null && fragmentFileListSend.isShowBottomBar()) return;
                if (fragmentFileListLocal != null && fragmentFileListLocal.isShowBottomBar()) return;
                broadcastManager.sendBroadcast(ACTION_TRANSLATE_TYPE);
                break;
        }
    }

    /**
     * Starts at 0, which matches neither TYPE_LOCAL nor TYPE_SEND, until the first broadcast
     * arrives.
     */
    int type;

    private ActivityMain activity;
    private DalvoRoBroadcastManager broadcastManager;

    ImageView ivTranslate;

    @Override
    public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object extra) {
        switch (intent.getAction()) {
            case ACTION_TRANSLATE_TYPE:
                // Any value other than TYPE_LOCAL, including the initial 0, selects the local
                // list, so successive receipts go 0 → LOCAL → SEND → LOCAL. Each child is created
                // on first use and reused afterwards.
                if (type != TYPE_LOCAL) {
                    type = TYPE_LOCAL;
                    tvTitle.setText("本地文件");
                    if (fragmentFileListLocal == null)
                        fragmentFileListLocal = new FragmentFileListLocal();
                    // When activity.isDestroyedCompatible() is true, the transaction is skipped,
                    // but type and title have already changed.
                    if (!activity.isDestroyedCompatible())
                        switchContent(R.id.rl_container_sended, fragmentFileListLocal);
                } else {
                    type = TYPE_SEND;
                    tvTitle.setText("传送文件");
                    if (fragmentFileListSend == null)
                        fragmentFileListSend = new FragmentFileListSend();
                    if (!activity.isDestroyedCompatible())
                        switchContent(R.id.rl_container_sended, fragmentFileListSend);
                }
                break;
        }
    }

    FragmentFileListLocal fragmentFileListLocal;
    FragmentFileListSend fragmentFileListSend;

    /**
     * Returns the active child's answer, or false before any child has been shown.
     */
    public boolean onBackPressed() {
        switch (type) {
            case TYPE_LOCAL:
                return fragmentFileListLocal.onBackPressed();
            case TYPE_SEND:
                return fragmentFileListSend.onBackPressed();
        }
        return false;
    }
}
