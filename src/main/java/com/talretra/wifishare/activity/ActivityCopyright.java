package com.talretra.wifishare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.talretra.wifishare.R;

public class ActivityCopyright extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copyright);
    }

    public void onClickBack(View view) {
        finish();
    }

    static class CopyrightDialog extends Dialog {

        Activity activity;

        /**
         * Returns at once if the "headShowCopyright" flag is already true, so an accepted dialog
         * never shows again.
         */
        static void showCopyrightDialog(Activity activity) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            if (pref.getBoolean("headShowCopyright", false)) {
                return;
            }

            CopyrightDialog dialog = new CopyrightDialog(activity);
            dialog.show();
        }

        /**
         * The context must be an Activity, because the cast stores it for the decline button to
         * finish. Back presses and outside taps cannot dismiss the dialog.
         */
        public CopyrightDialog(Context context) {
            super(context, R.style.alert_dialog);
            this.activity = (Activity) context;
            setCanceledOnTouchOutside(false);
            setCancelable(false);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_copyright_private);
            findViewById(R.id.tv_cancel).setOnClickListener(v -> {
                dismiss();
                activity.finish();
            });
            findViewById(R.id.tv_positive).setOnClickListener(v -> {
                // apply() writes the flag in the background, so a showCopyrightDialog call made at
                // once still reads the new value from the shared preferences object.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("headShowCopyright", true).apply();
                dismiss();
            });

            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The dialog takes 80% of the screen width, so 1080 px becomes 864 px.
            params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8D);
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);
        }
    }
}
