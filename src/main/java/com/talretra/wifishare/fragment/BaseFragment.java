/*
 * Base fragment with shared helpers. onCreate fetches the broadcast manager and HTTP executor
 * singletons and creates a Handler, which the post methods use, so post must not be called before
 * onCreate. The switch methods replace the fragment shown in a container of the host activity.
 * alert shows a one-button dialog, and the static helpers hide or show the soft keyboard.
 */
package com.talretra.wifishare.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.talretra.wifishare.R;
import com.dalvoro.net.HttpAsyncExecutor;
import com.dalvoro.util.DalvoRoBroadcastManager;

public class BaseFragment extends Fragment
{
    protected HttpAsyncExecutor executor;
    protected DalvoRoBroadcastManager broadcastManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager=DalvoRoBroadcastManager.getInstance(getActivity());
        executor=HttpAsyncExecutor.getInstance();
        // Created without a Looper argument, so it uses the looper of the calling thread; for
        // fragment callbacks that is the main thread, and posted runnables run there.
        mHandle=new Handler();
    }
    
    protected void post(Runnable r)
    {
        mHandle.post(r);
    }
    
    protected void post(Runnable r,long delayed)
    {
        mHandle.postDelayed(r,delayed);
    }
    
    protected void toast(String message)
    {
        // Any exception from building or showing the toast is swallowed, so the message may
        // silently not appear.
        try{
            Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
        }catch(Exception e){}
    }
    protected Fragment switchContent(int layoutId,Fragment to)
    {
        // Replaces without adding to the back stack, so Back will not restore the previous
        // fragment.
        return switchContent(layoutId,to,false);
    }
    /**
     * 切换Fragment内容
     * @param layoutId 图层ID
     * @param to    待切换的Fragment
     * @param backstack    是否自动合并到fragment stack
     */
    protected Fragment switchContent(int layoutId,Fragment to,boolean backstack)
    {
        // getActivity() must be non-null here, meaning the fragment must be attached, because this
        // call sits outside the try.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(layoutId, to);
        if(backstack)
        {
            transaction.addToBackStack(null);
        }
        
        try
        {
            // commitAllowingStateLoss lets the switch happen even after the activity has saved its
            // state, at the risk of the change being lost on restore. Any other exception is
            // ignored, and the fragment is still returned.
            transaction.commitAllowingStateLoss();
        }catch(Exception e){};
        
        return to;
    }
    
    /**
     * 切换Fragment内容
     * @param layoutId 图层ID
     * @param to    待切换的Fragment
     */
    protected void switchFragmentContent(int layoutId,Fragment to)
    {
        // Same as switchContent without the back stack, but it returns nothing and prints the
        // stack trace of a failed commit.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(layoutId, to);
        try
        {
            transaction.commitAllowingStateLoss();
        }catch(Exception e)
        {
            e.printStackTrace();
        };
    }
    
    public void alert(String res,View.OnClickListener l)
    {
        new DialogAlert(getActivity(),res,l).show();
    }
    
    /**
     * Centered dialog with a half-dimmed background that closes on an outside touch or on Back.
     * Its positive button runs the optional listener and then dismisses the dialog.
     */
    class DialogAlert extends Dialog implements View.OnClickListener{

        private String title;
        private View.OnClickListener l;
        public DialogAlert(Context context,String title,View.OnClickListener l) {
            super(context,R.style.dialog);
            
            this.title=title;
            this.l=l;
            
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
            window.setDimAmount(0.5f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            setCanceledOnTouchOutside(true);
            setCancelable(true);
        }
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_alert);
            TextView text=(TextView)findViewById(R.id.tv_content);
            // The title is shown as the body text in tv_content.
            text.setText(title);
            findViewById(R.id.tv_positive).setOnClickListener(this);
        }
        
        @Override
        public void onClick(View v)
        {
            // A null listener is allowed; the dialog still closes.
            if(l!=null)
            {
                l.onClick(v);
            }
            dismiss();
        }
        
    }
    
    /** 隐藏软键盘*/
    public static void hideInputBoard(Activity context)
    {
        IBinder binder = null;
        if(context!=null)
        {
            View v = context.getCurrentFocus();
            if(v!=null)
            {
                binder = v.getWindowToken();
            }
        }
        
        // Without a focused view there is no window token, so the method returns without touching
        // the keyboard.
        if(binder==null)
        {
            return;
        }
        
        InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager!=null) 
        {
            manager.hideSoftInputFromWindow(binder,InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    public static void showInputBoard(Context context,View view)
    {
        if(view!=null)
        {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.HIDE_NOT_ALWAYS); 
            // toggleSoftInput flips the keyboard's current visibility, so the final state depends
            // on whether showSoftInput has already opened it.
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
    /** 显示软键盘*/
    public static void showInputBoard(Activity context)
    {
        IBinder binder = null;
        if(context!=null)
        {
            View v = context.getCurrentFocus();
            if(v!=null)
            {
                binder = v.getWindowToken();
            }
        }
        
        if(binder==null)
        {
            return;
        }
        
        InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager!=null) 
        {
            // Requests the keyboard for the focused view, marked as an implicit request rather
            // than a user-driven one.
            manager.showSoftInput(context.getCurrentFocus(),InputMethodManager.SHOW_IMPLICIT);
        }
    }
    /**
     * Maps null to the empty string, for example before setText; any other value comes back
     * unchanged.
     */
    public String wrap(String v)
    {
        if(v==null)
        {
            v="";
        }
        return v;
    }
    /**
     * Set in onCreate and null until then, so post throws if called earlier.
     */
    private Handler mHandle;
}
