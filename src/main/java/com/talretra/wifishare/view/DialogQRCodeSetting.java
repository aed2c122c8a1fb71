/*
 * Shows a small dialog anchored to the top-right corner with two menu rows. Tapping either row
 * sends a local broadcast under ACTION_QRCODE_SETTING whose extras carry Constants.TYPE_SERVER or
 * Constants.TYPE_CLIENT, and then closes the dialog. Receivers get the choice only through that
 * broadcast, not through a callback on the dialog.
 */
package com.talretra.wifishare.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talretra.wifishare.R;
import com.talretra.wifishare.common.Constants;
import com.dalvoro.util.DalvoRoBroadcastManager;

public class DialogQRCodeSetting extends Dialog implements View.OnClickListener {
    /**
     * Action name receivers register for; the server or client choice is carried in the type
     * extra.
     */
    public static final String ACTION_QRCODE_SETTING = "DialogQRCodeSetting";
    DalvoRoBroadcastManager broadcastManager;

    public DialogQRCodeSetting(Context context) {
        super(context, R.style.dialog);
        broadcastManager = DalvoRoBroadcastManager.getInstance(context);
        Window win = this.getWindow();
        // The top-right gravity and the faint dim behind the window match the Bluetooth settings
        // dialog.
        win.setGravity(Gravity.RIGHT | Gravity.TOP);
        WindowManager.LayoutParams params = win.getAttributes();
        win.setAttributes(params);
        win.setDimAmount(0.05f);
        win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qrcode_setting);
        findViewById(R.id.rl_menu0).setOnClickListener(this);
        findViewById(R.id.rl_menu1).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_menu0: {
                broadcastManager.sendBroadcast(ACTION_QRCODE_SETTING, DalvoRoBroadcastManager.genTypeExtras(Constants.TYPE_SERVER));
                break;
            }
            case R.id.rl_menu1: {
                broadcastManager.sendBroadcast(ACTION_QRCODE_SETTING, DalvoRoBroadcastManager.genTypeExtras(Constants.TYPE_CLIENT));
                break;
            }
        }
        // Placed after the switch, so it closes the dialog on every click once the broadcast has
        // been sent.
        dismiss();
    }
}
