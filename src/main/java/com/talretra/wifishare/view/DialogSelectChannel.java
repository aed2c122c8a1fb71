/*
 * Shows a menu dialog anchored to the top-left corner with four rows, one for each transfer
 * channel: Wi-Fi, P2P, Bluetooth and FTP. A tap sends a local broadcast under
 * Constants.ACTION_HOME_TYPE_CHANGE with the matching type in its extras, then dismisses the
 * dialog. Whatever listens for that action switches the home screen to the chosen channel; the
 * dialog itself keeps no selection state.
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

public class DialogSelectChannel extends Dialog implements View.OnClickListener {
    DalvoRoBroadcastManager broadcastManager;

    public DialogSelectChannel(Context context) {
        //加载指定style
        super(context, R.style.dialog);
        broadcastManager = DalvoRoBroadcastManager.getInstance(context);
        Window win = this.getWindow();
        // Unlike the two settings dialogs, this one opens from the top-left corner.
        win.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = win.getAttributes();
        win.setAttributes(params);

        // The near-zero dim amount together with FLAG_DIM_BEHIND only slightly darkens the screen
        // behind the menu.
        win.setDimAmount(0.05f);
        win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain rl_menu0 to rl_menu3, or findViewById returns null and setting
        // the listener throws.
        setContentView(R.layout.dialog_setting);
        findViewById(R.id.rl_menu0).setOnClickListener(this);
        findViewById(R.id.rl_menu1).setOnClickListener(this);
        findViewById(R.id.rl_menu2).setOnClickListener(this);
        findViewById(R.id.rl_menu3).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Row order maps to types: 0 is Wi-Fi, 1 is P2P, 2 is Bluetooth and 3 is FTP.
        switch (v.getId()) {
            case R.id.rl_menu0: {
                broadcastManager.sendBroadcast(Constants.ACTION_HOME_TYPE_CHANGE, DalvoRoBroadcastManager.genTypeExtras(Constants.TYPE_WIFI));
                break;
            }
            case R.id.rl_menu1: {
                broadcastManager.sendBroadcast(Constants.ACTION_HOME_TYPE_CHANGE, DalvoRoBroadcastManager.genTypeExtras(Constants.TYPE_P2P));
                break;
            }
            case R.id.rl_menu2: {
                broadcastManager.sendBroadcast(Constants.ACTION_HOME_TYPE_CHANGE, DalvoRoBroadcastManager.genTypeExtras(Constants.TYPE_BLUETOOTH));
                break;
            }
            case R.id.rl_menu3: {
                broadcastManager.sendBroadcast(Constants.ACTION_HOME_TYPE_CHANGE, DalvoRoBroadcastManager.genTypeExtras(Constants.TYPE_FTP));
                break;
            }
        }
        // Always dismisses after the switch, so one tap both broadcasts the choice and closes the
        // menu.
        dismiss();
    }
}
