/*
 * Collects a contact string and a feedback text, rejects either when blank, and submits both on a
 * background task together with a comma-separated description of the device and app. On success
 * the task also reports to analytics and crash reporting, then closes the screen. When ads are
 * enabled, onCreate queues a banner load at once and an interstitial two seconds later through the
 * shared handler. The lifecycle callbacks set unVisiable so queued ad messages are ignored after
 * pause, stop or destroy. The inner CommitAsyncTask owns the progress dialog and gathers device
 * details from Build, PackageManager, DisplayMetrics, ConnectivityManager and TelephonyManager,
 * with HTML table helpers for a second report format.
 */
package com.talretra.wifishare.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talretra.wifishare.R;
import com.talretra.wifishare.ads.MyADBannerView;
import com.talretra.wifishare.ads.UtilADView;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.util.UtilHttp;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.dalvoro.util.UtilAsyncTask;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivityFeedback extends BaseActivity {



    EditText editTextConnector;
    EditText editTextContent;

    /**
     * Target view for the native ad that message 1 loads; the banner itself goes into
     * bannerContainer.
     */
    ViewGroup container;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        editTextConnector = this.findViewById(R.id.edit_feedback_connector);
        editTextContent = this.findViewById(R.id.edit_feedback_content);

        container = this.findViewById(R.id.container);


        // Each listener swaps only its own field's background, between the active drawable while
        // focused and the normal one otherwise.
        editTextConnector.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean focused){
                if (focused){
                    editTextConnector.setBackgroundResource(R.drawable.ease_input_bar_bg_active);
                }else{
                    editTextConnector.setBackgroundResource(R.drawable.ease_input_bar_bg_normal);
                }
            }
        });

        editTextContent.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean focused){
                if (focused){
                    editTextContent.setBackgroundResource(R.drawable.ease_input_bar_bg_active);
                }else{
                    editTextContent.setBackgroundResource(R.drawable.ease_input_bar_bg_normal);
                }
            }
        });

        // The banner view and both handler messages exist only when ads are enabled. Message 1 is
        // sent at once and message 2 follows after 2000 ms through a posted Runnable, so the
        // interstitial request comes after the banner.
        if (Constants.isShowAD()) {
            //广告
            new MyADBannerView(this, this.findViewById(R.id.bannerContainer) );
            // Delivered through handler.handleMessage, so the checks there on finishing,
            // visibility and the ad flag apply to this message too.
            handler.sendEmptyMessage(1);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                }
            }, 2000);
        }
    }


    //region 生命周期处理业务

    boolean unVisiable = false;
    /**
     * Every path returns true, so each message counts as handled. The guards run in order:
     * finishing activity, hidden screen, ads disabled. The ad flag is read again when the message
     * runs, not when it was posted. Exceptions from the ad loaders are swallowed, so a failed ad
     * load cannot crash this screen.
     */
    Handler handler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message message) {
            if(getActivity().isFinishing()){
                return true;
            }
            // Once onPause, onStop or onDestroy sets this flag, nothing in this class sets it back
            // to false, so messages handled after a resume are dropped as well.
            if(unVisiable){
                return true;
            }

            if(!Constants.isShowAD()) return true;

            try{
                switch (message.what){
                    case 1:{//广告横幅
                        UtilADView.loadNativeADView(getActivity(),container);
                        break;
                    }
                    case 2:{//广告插页
                        UtilADView.loadAlertADView(getActivity(), 10, 9 ,true);
                        break;
                    }
                }
            }catch(Exception ex){

            }

            return true;
        }
    });

    @Override
    protected void onDestroy(){
        super.onDestroy();
        unVisiable = true;
    }

    @Override
    protected  void onPause(){
        super.onPause();
        unVisiable = true;
    }

    @Override
    protected void onStop(){
        super.onStop();
        unVisiable = true;
        // The delayed Runnable from onCreate is not a what=2 message, so these calls do not cancel
        // it. It can still fire later, and the message it sends is then dropped by the unVisiable
        // check in the callback.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
    }

    //endregion

    public void onClickBack(View v){
        this.finish();
    }

    /**
     * Both values are trimmed first, so input made only of spaces counts as empty. The contact is
     * checked first, so at most one toast shows. The contact becomes params[0] and the content
     * params[1] of the task.
     */
    public void onClickCommit(View v){
        String connector = editTextConnector.getText().toString().trim();
        String content = editTextContent.getText().toString().trim();

        if(connector.equals("")){
            Toast.makeText(getActivity(), "请输入您的联系方式" , Toast.LENGTH_SHORT).show();
            return;
        }
        if(content.equals("")){
            Toast.makeText(getActivity(), "请输入您的联系方式意见/建议" , Toast.LENGTH_SHORT).show();
            return;
        }

        UtilAsyncTask.executeAsyncTask(new CommitAsyncTask(), connector, content);
    }


    //region
    //提交异步处理

    class CommitAsyncTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Built when the task object is created, which happens on the UI thread in onClickCommit.
         * It is shown in onPreExecute and cancelled in onPostExecute. Being cancelable lets the
         * user dismiss it, but that does not stop the background work.
         */
        ProgressDialog dialog = new ProgressDialog(getActivity(),R.style.dialog);

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                //启动提交后台

                Map<String, String> map = new HashMap<String,String>();

                map.put("name", params[0]);
                map.put("idea", params[1]);

                map.put("system", this.getSystemInformationString());

                if (new UtilHttp().feedback(getActivity(), params[0], params[1], map.get("system")) == null) return false;

                MobclickAgent.onEvent(getActivity(),"feedback", map);


                CrashReport.postCatchedException(new RuntimeException(this.buildSubject(), new RuntimeException(String.format("联系方式:%1$s,意见/建议:%2$s,%3$s" ,params[0], params[1],map.get("system")) ) ));
                Thread.sleep(2000);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success){
            dialog.cancel();
            if(success){
                Toast.makeText(getActivity(), "感谢您的宝贵意见/建议,我们会尽快处理." , Toast.LENGTH_SHORT).show();
                ActivityFeedback.this.finish();
            }
            else{
                Toast.makeText(getActivity(), "抱歉,提交失败请重试." , Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute(){
            dialog.setCancelable(true);
            dialog.setMessage("正在提交...");
            dialog.show();
        }



        /**
         * Joins a title carrying date fields from a Calendar in Locale.CHINA, then "(SDK.n)", the
         * device name and "(V.code)". For example, SDK 30, device "Acme X1" and version code 12
         * end in "(SDK.30)Acme X1(V.12)". The version suffix is left out when the package lookup
         * throws NameNotFoundException.
         */
        public String buildSubject() {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("WiFiShare(意见反馈)-%1$tY%<tm%<1td", Calendar.getInstance(Locale.CHINA)));
            sb.append("(SDK.");
            sb.append(Build.VERSION.SDK_INT);
            sb.append(")");
            sb.append(getDeviceName());
            try {
                int versionCode = getPackageManager().getPackageInfo(
                        getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
                sb.append(String.format("(V.%1$d)", versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return sb.toString();
        }


        /**
         * Builds entries of the form key:value, each followed by a comma except the final Roaming
         * entry. The version fields fall back to -1 and "error" if the package lookup fails. The
         * three parts are independent: an exception in one try block cuts off only the rest of
         * that block. The screen part has no try and is always appended.
         */
        public String getSystemInformationString(){
            StringBuilder sb = new StringBuilder();
            int versionCode = -1;
            String versionName = "error";
            try{
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),  0);
                versionCode = pi.versionCode;
                versionName = pi.versionName;
            }catch (Exception e){
            }

            try {

                //系统版本
                sb.append(String.format("SDK:%1$s,", Build.VERSION.SDK_INT));
                //应用程序版本
                sb.append(String.format("Code:%1$s,", versionCode));
                //应用程序版本
                sb.append(String.format("Name:%1$s,", versionName));

                //系统版本
                sb.append(String.format("SDKR:%1$s,", Build.VERSION.RELEASE));
                //系统版本
                sb.append(String.format("SDKN:%1$s,", Build.VERSION.CODENAME));

                //连接网络
                sb.append(String.format("Net:%1$s,", getNetwork()));
                //硬件驱动
                sb.append(String.format("Driver:%1$s,", this.getDeviceName()));
                //后置摄像头
                sb.append(String.format("BackCamera:%1$s,", getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ? "Y" : "N"));

            } catch (Exception ex) {
            }

            //屏幕
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The diagonal comes from the density value, taking 160 as the 1.0 baseline, not from
            // the physical xdpi. For example, 1080x2340 at density 2.75 gives
            // sqrt(1166400+5475600) ≈ 2577.2 px, divided by 440 ≈ 5.86, shown as "1080x2340 Pixel
            // 2.75 xdip 5.9 inch".
            double x = Math.pow(dm.heightPixels, 2);
            double y = Math.pow(dm.widthPixels, 2);
            double diagonal = Math.sqrt(x + y);
            double diagonalInches = diagonal / (160 * dm.density);
            sb.append(String.format("Scream:%1$s,", String.format("%1$dx%2$d Pixel %3$.2f xdip %4$.1f inch", dm.widthPixels, dm.heightPixels, dm.density, (float) diagonalInches )   ) );

            try {

                // The Build entries below do not touch this manager, so they are appended even if
                // a later telephony call throws.
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);


                sb.append(String.format("Model:%1$s,", Build.MODEL));
                sb.append(String.format("Product:%1$s,", Build.PRODUCT));
                sb.append(String.format("Manufacturer:%1$s,", Build.MANUFACTURER));
                sb.append(String.format("Board:%1$s,", Build.BOARD));
                sb.append(String.format("Hardware:%1$s,", Build.HARDWARE));
                sb.append(String.format("Bootloader:%1$s,", Build.BOOTLOADER));
                sb.append(String.format("ID:%1$s,", Build.ID));

                //网络
                sb.append(String.format("Net Type:%1$s,", telephonyManager.getNetworkType()));
                //网络运营商代码 46000
                sb.append(String.format("Net Operator:%1$s,", telephonyManager.getNetworkOperator()));
                //网络运营商国家代码
                sb.append(String.format("Net Iso:%1$s,", telephonyManager.getNetworkCountryIso()));
                //网络运营商名称
                sb.append(String.format("Net Name:%1$s,", telephonyManager.getNetworkOperatorName()));

                //SIM卡国家代码
                sb.append(String.format("Sim Iso:%1$s,", telephonyManager.getSimCountryIso()));
                //SIM卡运营商代码 46000
                sb.append(String.format("Sim:%1$s,", telephonyManager.getSimOperator()));
                //SIM卡运营商名称
                sb.append(String.format("Sim Name:%1$s,", telephonyManager.getSimOperatorName()));
                //                UNKNOWN = 0;是不知道.
                //                ABSENT = 1; 不存在,
                //                PIN_REQUIRED = 2; 手机需要密码解锁,
                //                PUK_REQUIRED = 3; 解锁密码错误,
                ///                NETWORK_LOCKED = 4; 网络被锁
                //                READY = 5;就绪状态
                sb.append(String.format("Sim State:%1$s,", telephonyManager.getSimState()));

                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    //手机号码
                    sb.append(String.format("Number:%1$s,", String.valueOf(telephonyManager.getLine1Number()) ));
                    //SIM卡序列号
                    sb.append(String.format("Sim Number:%1$s,", telephonyManager.getSimSerialNumber()));
                    //设备软件版本
                    sb.append(String.format("Soft:%1$s,", telephonyManager.getDeviceSoftwareVersion()));
                }

                // This is the last entry and has no trailing comma. It is missing whenever any
                // earlier telephony call in this block threw.
                sb.append(String.format("Roaming:%1$s", telephonyManager.isNetworkRoaming() ? "Y" : "N"));

            } catch (Exception ex) {
            }

            return sb.toString();
        }

        /**
         * Describes the same properties as getSystemInformationString, but as HTML: a bold title,
         * then a bordered table with a header row and one row per property, its label cell in
         * bold. The closing table tag and the break are appended outside the try blocks, so the
         * markup is closed even when a block throws partway through.
         */
        public String getSystemInformation(){
            StringBuilder sb = new StringBuilder();
            int versionCode = -1;
            String versionName = "error";
            try{
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),  0);
                versionCode = pi.versionCode;
                versionName = pi.versionName;
            }catch (Exception e){
            }

            sb.append("<b style=\"font-size:16px\">System Information:</b><br/>");

            sb.append("<table border='1' margin-right:5px>");

            sb.append(this.createTableHeader(new String[]{" System Property Configuration Name "," Property Configuration Value "}));

            try {
                //系统版本
                sb.append(this.createTableRow("System SDK Version",Build.VERSION.SDK_INT));
                //应用程序版本
                sb.append(this.createTableRow("Volunteer System Version Code", versionCode));
                //应用程序版本
                sb.append(this.createTableRow(new String[]{"Volunteer System Version Name", versionName}));

                //系统版本
                sb.append(this.createTableRow(new String[]{"System SDK Release", Build.VERSION.RELEASE}));
                //系统版本
                sb.append(this.createTableRow(new String[]{"System SDK Name", Build.VERSION.CODENAME}));

                //连接网络
                sb.append(this.createTableRow(new String[]{"Connected NetWork", getNetwork()}));
                //硬件驱动
                sb.append(this.createTableRow(new String[]{"Hardware Driver System" , this.getDeviceName()}));
                // Labels the camera flag "Support" or "UnSupport" instead of the Y/N used in the
                // plain string.
                sb.append(this.createTableRow(new String[]{"Hardware Main Camera", getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ? "Support":"UnSupport"}));
            } catch (Exception ex) {
            }

            //屏幕
            DisplayMetrics dm = getResources().getDisplayMetrics();
            double x = Math.pow(dm.heightPixels, 2);
            double y = Math.pow(dm.widthPixels, 2);
            double diagonal = Math.sqrt(x + y);
            double diagonalInches = diagonal / (160 * dm.density);
            // Uses the same density-based diagonal as the plain string, with commas between the
            // parts of the value.
            sb.append(this.createTableRow(new String[]{"Hardware Driver Scream", String.format("%1$dx%2$d Pixel, %3$.2f xdip, %4$.1f inch ", dm.widthPixels, dm.heightPixels, dm.density, (float) diagonalInches)}  ) );

            try {

                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                sb.append(this.createTableRow(new String[]{"Model", Build.MODEL}));
                sb.append(this.createTableRow(new String[]{"Product", Build.PRODUCT}));
                sb.append(this.createTableRow(new String[]{"Manufacturer", Build.MANUFACTURER}));
                sb.append(this.createTableRow(new String[]{"Board", Build.BOARD}));
                sb.append(this.createTableRow(new String[]{"Hardware", Build.HARDWARE}));
                sb.append(this.createTableRow(new String[]{"Bootloader", Build.BOOTLOADER}));
                sb.append(this.createTableRow(new String[]{"ID", Build.ID}));

                //网络
                sb.append(this.createTableRow("Telephone Network Type", telephonyManager.getNetworkType()));
                //网络运营商代码 46000
                sb.append(this.createTableRow(new String[]{"Telephone Network Operator", telephonyManager.getNetworkOperator()}));
                //网络运营商国家代码
                sb.append(this.createTableRow(new String[]{"Telephone Network Country Iso", telephonyManager.getNetworkCountryIso()}));
                //网络运营商名称
                sb.append(this.createTableRow(new String[]{"Telephone Network Operator Name", telephonyManager.getNetworkOperatorName()}));

                //SIM卡国家代码
                sb.append(this.createTableRow(new String[]{"Telephone Sim Country Iso", telephonyManager.getSimCountryIso()}));
                //SIM卡运营商代码 46000
                sb.append(this.createTableRow(new String[]{"Telephone Sim Operator", telephonyManager.getSimOperator()}));
                //SIM卡运营商名称
                sb.append(this.createTableRow(new String[]{"Telephone Sim Operator Name", telephonyManager.getSimOperatorName()}));
                //                UNKNOWN = 0;是不知道.
                //                ABSENT = 1; 不存在,
                //                PIN_REQUIRED = 2; 手机需要密码解锁,
                //                PUK_REQUIRED = 3; 解锁密码错误,
                ///                NETWORK_LOCKED = 4; 网络被锁
                //                READY = 5;就绪状态
                sb.append(this.createTableRow("Telephone Sim State", telephonyManager.getSimState()));

                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    //手机号码
                    sb.append(this.createTableRow(new String[] {"Number", String.valueOf(telephonyManager.getLine1Number()) }));
                    //SIM卡序列号
                    sb.append(this.createTableRow(new String[] {"Telephone Sim Serial Number", telephonyManager.getSimSerialNumber()}));
                    //设备软件版本
                    sb.append(this.createTableRow(new String[] {"Telephone Device Software Version", telephonyManager.getDeviceSoftwareVersion()}));
                }

                // As in the plain string, this row is missing whenever an earlier telephony call
                // threw.
                sb.append(this.createTableRow(new String[] {"Telephone Network Roaming", telephonyManager.isNetworkRoaming() ? "Roaming":"UnRoaming"}));

            } catch (Exception ex) {
            }

            sb.append("</table>");
            sb.append("<br/>");

            return sb.toString();
        }

        /**
         * The startsWith test is case-sensitive and keeps the maker's name from appearing twice.
         * MANUFACTURER "acme" with MODEL "acme X1" returns "Acme X1", and with MODEL "X1" returns
         * "Acme X1". MANUFACTURER "acme" with MODEL "Acme X1" does not match, giving "Acme Acme
         * X1".
         */
        public String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return this.capitalize(model);
            } else {
                return this.capitalize(manufacturer) + " " + model;
            }
        }

        /**
         * Returns "" for null or empty input and leaves the string unchanged if it already starts
         * in upper case. Otherwise it upper-cases only the first char and keeps the rest as is:
         * "acme x1" becomes "Acme x1".
         */
        public String capitalize(String s) {
            if (s == null || s.length() == 0) {
                return "";
            }
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                return Character.toUpperCase(first) + s.substring(1);
            }
        }

        /**
         * Turns the int into text and delegates to the varargs form. Calls that pass a String[]
         * bind to the varargs overload directly, with the array as the columns.
         */
        public String createTableRow(String label , int value){
            return this.createTableRow(new String[]{label, String.valueOf(value)});
        }

        /**
         * Each column becomes a plain cell, without bold, and values are inserted without HTML
         * escaping.
         */
        public String createTableRowSimple(String... columns){
            StringBuilder sb =new StringBuilder();
            sb.append("<tr>");
            for(int i=0;i<columns.length;i++){
                sb.append("<td>");
                sb.append(columns[i]);
                sb.append("</td>");
            }
            sb.append("</tr>");
            return  sb.toString();
        }

        /**
         * Only the cell at index 0 is wrapped in bold. {"Model","X1"} gives
         * "<tr><td><b>Model</b></td><td>X1</td></tr>". A null column is appended by StringBuilder
         * as the text "null", and values are not HTML-escaped.
         */
        public String createTableRow(String... columns){
            StringBuilder sb =new StringBuilder();
            sb.append("<tr>");
            for(int i=0;i<columns.length;i++){
                sb.append("<td>");
                if(i==0) {
                    sb.append("<b>");
                    sb.append(columns[i]);
                    sb.append("</b>");
                }
                else
                {
                    sb.append(columns[i]);
                }
                sb.append("</td>");
            }
            sb.append("</tr>");
            return  sb.toString();
        }

        /**
         * Writes one th cell per entry in array order; an empty array gives just "<tr></tr>".
         */
        public String createTableHeader(String[] columns){
            StringBuilder sb =new StringBuilder();
            sb.append("<tr>");
            for(String c: columns){
                sb.append("<th >");
                sb.append(c);
                sb.append("</th>");
            }
            sb.append("</tr>");
            return  sb.toString();
        }

        /**
         * Returns "Un Permission Network" if INTERNET is not granted. With an active network that
         * is connected or connecting, it returns "WIFI" for Wi-Fi or the subtype name, such as
         * "LTE", for mobile. Otherwise it stays "UNKNOWN", which also covers a null active network
         * and any other network type.
         */
        public String getNetwork(){
            String network = "UNKNOWN";

            if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                return "Un Permission Network";
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) ActivityFeedback.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    network = "WIFI";
                } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // The mobile branch asks for the active network a second time. If that second
                    // lookup returns null, the NullPointerException reaches the caller, whose
                    // catch block then drops the remaining entries of its try block.
                    network = ((ConnectivityManager) ActivityFeedback.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getSubtypeName();
                }
            }
            return network;
        }
    }

    //endregion
}
