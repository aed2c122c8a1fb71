/*
 * Shows a screen-wide dialog anchored at the bottom that previews one file and offers actions on
 * it. onCreate picks a single preview by testing the file in this order: image, video or audio,
 * web content, APK, then anything else. It reveals only that panel and its matching action rows.
 * The @InjectId fields are bound by Injector right after setContentView, so they can be used only
 * from then on. onClick sends share, open-with, save-to-gallery and launch-app taps through the
 * owner Activity, and onStop releases the media player that is built for audio and video.
 */
package com.talretra.wifishare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.talretra.wifishare.R;
import com.talretra.wifishare.photoview.PhotoView;
import com.talretra.wifishare.util.Util;
import com.jcodeing.kmedia.AndroidMediaPlayer;
import com.jcodeing.kmedia.Player;
import com.jcodeing.kmedia.video.PlayerView;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.dalvoro.util.inject.InjectId;
import com.dalvoro.util.inject.Injector;

import java.io.File;
import java.io.FileNotFoundException;

public class DialogFileDetail extends Dialog implements View.OnClickListener {
    @InjectId(id = R.id.ll_garry)
    LinearLayout llGarry;
    @InjectId(id = R.id.v_garry)
    View vGarry;
    @InjectId(id = R.id.ll_open)
    LinearLayout llOpen;
    @InjectId(id = R.id.v_open)
    View vOpen;
    @InjectId(id = R.id.tv_hint_pv)
    TextView tvHintAV;
    @InjectId(id = R.id.rl_av)
    RelativeLayout rlAV;
    @InjectId(id = R.id.pv)
    PlayerView playerView;
    @InjectId(id = R.id.wv)
    WebView webview;
    @InjectId(id = R.id.tv_apk_name)
    TextView tvApkName;
    @InjectId(id = R.id.tv_apk_name_pkg)
    TextView tvApkPkg;
    @InjectId(id = R.id.tv_apk_version)
    TextView tvApkVersion;
    @InjectId(id = R.id.tv_apk_size)
    TextView tvApkSize;
    @InjectId(id = R.id.iv_icon)
    ImageView ivApkIcon;
    @InjectId(id = R.id.rl_apk)
    RelativeLayout rlApk;
    @InjectId(id = R.id.iv_image)
    PhotoView ivContent;
    @InjectId(id = R.id.tv_hint_image)
    TextView tvHintImage;
    @InjectId(id = R.id.rl_image)
    RelativeLayout rlImage;
    @InjectId(id = R.id.rl_unknown)
    RelativeLayout rlUnknown;

    /**
     * This decides only whether the ll_translate row is visible; that row's click case does
     * nothing.
     */
    private boolean showAddFileAccess = false;
    /**
     * Intents and package queries go through the owner Activity, so startActivityForResult calls
     * (request code 1) report back to it and not to this dialog.
     */
    private Activity activity;
    protected File file;
    /**
     * This is set only in the audio/video branch of onCreate, and onStop checks it before shutting
     * down.
     */
    protected Player player;

    public DialogFileDetail(Activity ownerActivity, File file, boolean showAddFileAccess) {
        super(ownerActivity, R.style.attr_dialog);
        this.showAddFileAccess = showAddFileAccess;
        this.activity = ownerActivity;
        this.file = file;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_local_file);
        // Injector fills every @InjectId field from the decor view. This must follow
        // setContentView, because the branches below use those fields.
        Injector.injecting(this, getWindow().getDecorView());
        findViewById(R.id.ll_share).setOnClickListener(this);
        findViewById(R.id.ll_translate).setOnClickListener(this);
        findViewById(R.id.ll_garry).setOnClickListener(this);
        findViewById(R.id.ll_open).setOnClickListener(this);
        findViewById(R.id.ll_root).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.ll_translate).setVisibility(this.showAddFileAccess ? View.VISIBLE : View.GONE);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is written into params here, but it reaches the window only through the
        // setAttributes call at the end of onCreate.
        params.width = Util.widthPixels;
        if (Util.isImage(file)) {
            llGarry.setVisibility(View.VISIBLE);
            vGarry.setVisibility(View.VISIBLE);
            llOpen.setVisibility(View.VISIBLE);
            vOpen.setVisibility(View.VISIBLE);

            rlImage.setVisibility(View.VISIBLE);
            // Zoom runs from 0.4x to 8x, with medium scale at 1x. A tap on the image dismisses the
            // dialog through onClick.
            ivContent.setZoomable(true);
            ivContent.setMaximumScale(8f);
            ivContent.setMinimumScale(0.4f);
            ivContent.setMediumScale(1f);
            ivContent.setVisibility(View.VISIBLE);
            ivContent.setOnClickListener(this);
            loadImageContent();
        } else if (Util.isVideo(file) || Util.isAudio(file)) {
            llOpen.setVisibility(View.VISIBLE);
            vOpen.setVisibility(View.VISIBLE);
            tvHintAV.setCompoundDrawablesWithIntrinsicBounds(0, Util.getFileExtensionImage(file), 0, 0);

            rlAV.setVisibility(View.VISIBLE);
            player = new Player(getContext()).init(new AndroidMediaPlayer());
            playerView.setPlayer(player);
            Uri uri = Uri.parse(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()));
            player.play(uri);
            // Only audio gets the name hint with the extension icon, while video is drawn in
            // playerView.
            if (!Util.isVideo(file)) {
                tvHintAV.setVisibility(View.VISIBLE);
                tvHintAV.setText(file.getName());
            }
        } else if (Util.isWebContent(file)) {
            llOpen.setVisibility(View.VISIBLE);
            vOpen.setVisibility(View.VISIBLE);
            webview.setVisibility(View.VISIBLE);
            WebSettings settings = webview.getSettings();
            // File access and JavaScript are enabled so that local pages load and run scripts.
            // From API 16 on, file URLs are barred from reading other file URLs and other origins.
            settings.setAllowFileAccess(true);
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setAllowUniversalAccessFromFileURLs(false);
            }
            webview.loadUrl(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()));
        } else if (Util.isAPK(file)) {
            rlApk.setVisibility(View.VISIBLE);
            llOpen.setVisibility(View.VISIBLE);
            vOpen.setVisibility(View.VISIBLE);
            try {
                PackageManager pm = activity.getPackageManager();
                PackageInfo pi = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                // getPackageArchiveInfo returns null for an archive it cannot parse. In that case
                // an error text fills the panel and onCreate returns early.
                if (pi == null) {
                    ivApkIcon.setImageResource(R.drawable.file_ic_session_apk);
                    tvApkName.setText(String.format("APK文件读取错误(文件不完整或已损坏)"));
                    tvApkName.setGravity(Gravity.CENTER);
                    tvApkPkg.setText("");
                    tvApkSize.setText("");
                    tvApkVersion.setText("");
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // Pointing sourceDir and publicSourceDir at the archive lets
                    // getApplicationLabel and getApplicationIcon load from the resources of an APK
                    // that is not installed.
                    pi.applicationInfo.sourceDir = file.getAbsolutePath();
                    pi.applicationInfo.publicSourceDir = file.getAbsolutePath();
                }
                CharSequence apkName = pm.getApplicationLabel(pi.applicationInfo);
                ivApkIcon.setImageDrawable(pm.getApplicationIcon(pi.applicationInfo));
                tvApkName.setText(String.format("名称: %1$s", apkName));
                tvApkPkg.setText(String.format("包名: %1$s", pi.packageName));
                tvApkVersion.setText(String.format("版本: %1$s", pi.versionName));
                tvApkSize.setText(String.format("大小: %1$s", humanReadableByteCount(file.length(), false)));
                // A non-null result means a package with this name is installed. Only then does
                // the version line show the installed version and become a tap target, carrying
                // the package name in its R.id.value tag.
                String versionname = getInstalledPackageVersion(pi.packageName);
                if (versionname != null) {
                    tvApkVersion.append(String.format(" (当前: %1$s 打开)", versionname));
                    tvApkVersion.setTag(R.id.value, pi.packageName);
                    tvApkVersion.setOnClickListener(this);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            rlUnknown.setVisibility(View.VISIBLE);
        }
        window.setAttributes(params);//加上才能响应onWindowAttributesChanged()函数

    }

    /**
     * The file's MIME type from its extension, e.g. "png" gives "image/png"; an extension with none
     * gives "application/" plus the extension.
     */
    protected static String shareType(File file) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Util.getExtension(file.getName()));
        return mimeType != null ? mimeType : String.format("application/%1$s", Util.getExtension(file.getName()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_share:
                // When the file is missing, the share tap does nothing and the dialog stays open;
                // the same holds for ll_open.
                if (file.exists()) {
                    // Installing a freshly built default VmPolicy resets the process-wide
                    // StrictMode VM policy to one with no checks. That policy stays in effect
                    // after this dialog closes.
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setType(shareType(file));
                    Uri fileUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fileUri = FileProvider.getUriForFile(activity, getContext().getPackageName() + ".fileprovider", file);
                    } else {
                        fileUri = Uri.parse(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()));
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivityForResult(Intent.createChooser(intent, "文件分享"), 1);
                    } else {
                        Toast.makeText(getContext(), "没有找到分享该文件的应用.", Toast.LENGTH_LONG).show();
                    }
                    dismiss();
                }
                break;
            case R.id.ll_translate:
                break;
            case R.id.ll_garry:
                try {
                    // insertImage copies the image into MediaStore with the given title and
                    // description and returns the new content URI as a string. It throws
                    // FileNotFoundException when the path cannot be read, and that exception is
                    // only printed.
                    String uriStr = MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), "WifiShare", "File save by wifi share.");
                    // A refused insert gives null: nothing was saved.
                    if (uriStr == null) {
                        break;
                    }

                    // 通知相册更新
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  Uri.parse(uriStr));
                    activity.sendBroadcast(intent);

                    Toast.makeText(activity, "保存到相册成功", Toast.LENGTH_SHORT).show();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ll_open:
                if (file.exists()) {
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    // Only the extension lookup is used here, so the type is null for an unknown
                    // extension; shareType would fall back to application/<ext> in that case.
                    String mimeType = myMime.getMimeTypeFromExtension(Util.getExtension(file.getName()));
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content
                        // URI, while the pre-N branch hands over a plain file URI.
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        newIntent.setDataAndType(FileProvider.getUriForFile(getContext(), "com.talretra.wifishare.fileprovider", file), mimeType);
                    } else {
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newIntent.setDataAndType(Uri.fromFile(file), mimeType);
                    }
                    ComponentName resolveActivity = newIntent.resolveActivity(activity.getPackageManager());
                    if (resolveActivity != null) {
                        // The toast names the app that resolveActivity picked, looked up from its
                        // package name.
                        String appname = Util.getAppNameByPackageName(activity.getApplicationContext(), resolveActivity.getPackageName());
                        Toast.makeText(activity, String.format("正在唤起%1$s打开", appname), Toast.LENGTH_SHORT).show();
                        activity.startActivityForResult(newIntent, 1);
                    } else {
                        Toast.makeText(getContext(), "没有找到可以打开该文件的应用.", Toast.LENGTH_LONG).show();
                    }
                    dismiss();
                }
                break;
            case R.id.iv_image:
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.tv_apk_version:
                String packageName = (String) tvApkVersion.getTag(R.id.value);
                if (packageName != null) {
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                    // Installed packages without a launcher activity have no launch intent
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                }
                dismiss();
                break;
            case R.id.ll_root:
                dismiss();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            // The view is finished before the player shuts down. For every file other than audio
            // or video, player is null and this is skipped.
            playerView.finish();
            player.shutdown();
        }
    }

    void loadImageContent() {
        Glide.with(getContext())
                .load(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        ivContent.setImageResource(Util.getFileExtensionImage(file));
                        tvHintImage.setVisibility(View.VISIBLE);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(ivContent);
    }

    /**
     * Takes the largest power of the unit that is not above the byte count, using logarithms, and
     * prints one decimal. With si false, 1536 bytes gives exp = (int)(log 1536 / log 1024) = 1,
     * prefix "Ki" and 1536/1024 = 1.5, so "1.5 KiB". With si true it gives "1.5 kB". Counts below
     * the unit print plainly, as in "500 B". The decimal separator follows the default locale.
     */
    public String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Returns null when the package is not installed, and also when an installed package has no
     * versionName; in both cases onCreate treats the package as not installed.
     */
    public String getInstalledPackageVersion(String packageName) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            //then get the version info
            return packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException exception) {
            //App is not installed
            return null;
        }
    }

}
