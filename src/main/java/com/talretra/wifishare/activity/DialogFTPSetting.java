/*
 * Lets the user edit the FTP server's port, login account, password, anonymous-access flag and
 * root directory. Current values are read from FsSettings in onCreate and written back only after
 * the positive button passes validation. The directory row opens the inner FolderPickerDialog,
 * which walks the filesystem one directory at a time. The picker hands the chosen File back
 * through a View.OnClickListener by storing it in the clicked view's R.id.value tag. Cancel or an
 * outside tap discards every edit, because nothing reaches FsSettings outside the positive branch.
 */
package com.talretra.wifishare.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import be.ppareit.swiftp.FsSettings;

import com.talretra.wifishare.R;
import com.talretra.wifishare.util.Util;
import com.dalvoro.common.Mylog;
import com.dalvoro.util.UtilDateTime;
import com.dalvoro.util.DalvoRoBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The edit fields are bound in onCreate, so they stay null until the dialog is first shown.
 */
public class DialogFTPSetting extends Dialog implements View.OnClickListener {
    public static final String ACTION_FTP_SETTING = "DialogFTPSetting";

    EditText etPort;
    EditText etAccount;
    EditText etPassword;
    ImageView ivAnonymous;
    TextView tvDir;

    DalvoRoBroadcastManager broadcastManager;
    Handler mHandler = new Handler();

    public DialogFTPSetting(Context context) {
        super(context, R.style.dialog);
        broadcastManager = DalvoRoBroadcastManager.getInstance(context);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes(params);
        //设置窗口之外背景透明度
        window.setDimAmount(0.25f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //设置点击外围解散
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ftp_setting);
        etPort = findViewById(R.id.et_port);
        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);
        ivAnonymous = findViewById(R.id.iv_anonymous);
        tvDir = findViewById(R.id.tv_dir);
        findViewById(R.id.rl_dir).setOnClickListener(this);
        findViewById(R.id.ll_anonymous).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_positive).setOnClickListener(this);

        // Every field is filled from FsSettings here, so each new instance starts from the stored
        // values and not from an earlier cancelled edit.
        etPort.setText(String.valueOf(FsSettings.getPortNumber()));
        etAccount.setText(FsSettings.getUserName());
        etPassword.setText(FsSettings.getPassWord());
        // Until the positive button copies it to FsSettings, the anonymous flag lives only in this
        // image view's selected state.
        ivAnonymous.setSelected(FsSettings.allowAnoymous());
        tvDir.setText(FsSettings.getChrootDirAsString());
    }

    @Override
    public void onClick(View v) {
        // Whenever UtilDateTime.isClickFast() returns true the click is dropped, and this applies
        // to every button in the dialog, cancel included.
        if (UtilDateTime.isClickFast()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_anonymous:
                ivAnonymous.setSelected(!ivAnonymous.isSelected());
                break;
            case R.id.rl_dir:
                // The picker starts from the stored chroot directory, not from the path now shown
                // in tvDir. Its callback reads the chosen File from the R.id.value tag and changes
                // only tvDir.
                new FolderPickerDialog(getContext(), FsSettings.getChrootDir(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File file = (File) v.getTag(R.id.value);
                        tvDir.setText(file.getAbsolutePath());
                    }
                }).show();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_positive:
                // The trimmed values are checked in the order port, account, password, directory.
                // The first one for which Util.isEmptyOrNull returns true shows a toast and
                // returns, which leaves the dialog open and FsSettings untouched.
                String strPort = etPort.getText().toString().trim();
                String strAccount = etAccount.getText().toString().trim();
                String strPassword = etPassword.getText().toString().trim();
                String strDir = tvDir.getText().toString().trim();
                if (Util.isEmptyOrNull(strPort)) {
                    Toast.makeText(getContext(), "请输入端口号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (Util.isEmptyOrNull(strAccount)) {
                    Toast.makeText(getContext(), "请输入登录账号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (Util.isEmptyOrNull(strPassword)) {
                    Toast.makeText(getContext(), "请输入登录密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (Util.isEmptyOrNull(strDir)) {
                    Toast.makeText(getContext(), "请选择根目录", Toast.LENGTH_SHORT).show();
                    return;
                }
                int port;
                try {
                    // Text that is not an int becomes 0, so it falls into the range rejection
                    // below instead of throwing.
                    port = Integer.parseInt(strPort);
                } catch (NumberFormatException e) {
                    port = 0;
                }
                // Only ports 1024 to 65535 inclusive pass. For example, 21 is rejected and 2121 is
                // accepted; text that is no int is rejected too.
                if (port < 1024 || port > 65535) {
                    Toast.makeText(getContext(), "请输入端口在1024~65535之间", Toast.LENGTH_SHORT).show();
                    return;
                }
                //退出服务
                Util.sendBroadcast(getContext(), new Intent("be.ppareit.swiftp.ACTION_STOP_FTPSERVER"));

                // The stop-server intent goes out before the new values are stored, and nothing
                // here starts the server again. The port is stored as the trimmed text, not as the
                // parsed int: "02121" passes the check as 2121 and is saved as "02121".
                FsSettings.setPortNumber(strPort);
                FsSettings.setUserName(strAccount);
                FsSettings.setPassWord(strPassword);
                FsSettings.setChrootDir(strDir);
                FsSettings.setAllowAnoymous(ivAnonymous.isSelected());

                dismiss();
                break;
        }
    }

    /**
     * mRoot holds the directory being browsed. Each navigation step changes mRoot and then calls
     * update, which rebuilds the list from it.
     */
    public class FolderPickerDialog extends Dialog implements View.OnClickListener {

        private ArrayAdapter<String> mAdapter;

        private TextView tvTitle;
        private File mRoot;
        private View.OnClickListener listener;

        public FolderPickerDialog(Context context, File start, View.OnClickListener listener) {
            super(context, R.style.dialog);
            Window window = getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            window.setAttributes(params);
            //设置窗口之外背景透明度
            window.setDimAmount(0.25f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            //设置点击外围解散
            setCanceledOnTouchOutside(true);
            setCancelable(true);
            mRoot = start;
            this.listener = listener;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_ftp_pick_foler);
            tvTitle = findViewById(R.id.tv_title);
            mAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_listview_ftp_dir);
            update();

            ListView list = findViewById(R.id.lv_data);
            list.setAdapter(mAdapter);
            list.setOnItemClickListener((parent, view, position, id) -> {
                String item = (String) parent.getItemAtPosition(position);
                File parent_dir;
                // At the filesystem root getParentFile() is null, so ".." falls to the else branch
                // and gives "/..". update's canonicalisation turns that back into "/", so the user
                // stays at the root.
                if (item.equals("..") && (parent_dir = mRoot.getParentFile()) != null) {
                    mRoot = parent_dir;
                } else {
                    mRoot = new File(mRoot, item);
                }
                update();
            });

            findViewById(R.id.tv_cancel).setOnClickListener(this);
            findViewById(R.id.tv_positive).setOnClickListener(this);
        }

        /**
         * Update directory list.
         */
        private void update() {
            try {
                // Canonicalising resolves ".." segments and symlinks, so /a/b/.. shows as /a. If
                // it throws, browsing restarts at external storage.
                mRoot = new File(mRoot.getCanonicalPath());
            } catch (IOException e) {
                Mylog.info("Directory root is incorrect, fixing to external storage.");
                mRoot = Environment.getExternalStorageDirectory();
            }
            tvTitle.setText(mRoot.getAbsolutePath());
            mAdapter.clear();

            // Only non-hidden subdirectories are listed, so the picker offers directories and
            // never plain files.
            String[] content = mRoot.list((dir, filename) -> {
                File file = new File(dir, filename);
                return file.isDirectory() && !file.isHidden();
            });

            // File.list returns null when mRoot cannot be listed. The empty array keeps the list
            // usable with just the ".." row, which is added first after clear().
            if (content == null) {
                Mylog.info("Unable to receive dirs list, no Access rights?");
                Mylog.info("Unable to fix, continue with empty list");
                content = new String[0];
            }
            mAdapter.add("..");
            mAdapter.addAll(content);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_cancel:
                    dismiss();
                    break;
                case R.id.tv_positive:
                    // The tag must be set before listener.onClick, because the listener reads
                    // R.id.value from this same view. The result is the current mRoot, even if no
                    // row was tapped.
                    v.setTag(R.id.value, mRoot);
                    listener.onClick(v);
                    dismiss();
                    break;
            }
        }
    }
}
