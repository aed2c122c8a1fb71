package com.talretra.wifishare.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityAD;
import com.talretra.wifishare.activity.ActivityCopyright;
import com.talretra.wifishare.activity.ActivityFeedback;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.ads.UtilADView;
import com.talretra.wifishare.common.Constants;
import com.dalvoro.util.DalvoRoBroadcastManager;

import java.util.Date;
import java.util.List;

public class FragmentAbout extends BaseFragment implements DalvoRoBroadcastManager.Receiver<Object>,View.OnClickListener
{

    View rootView;
    TextView textVersion,textCopyright;
    FrameLayout flAd0,flAd1,flAd2,flAd3,flAd4,flAd5;
    private ActivityMain activity;
    
    /**
     * Separate from the base class's broadcastManager field; this instance is the one registered
     * in onCreate and unregistered in onDestroy.
     */
    private DalvoRoBroadcastManager broadcastManager;
    
    /**
     * When true, the handler drops pending native-ad loads.
     */
    boolean unVisiable=false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Casts the host, so it must be an ActivityMain or a ClassCastException is thrown.
        activity=(ActivityMain)getActivity();
        
        broadcastManager=DalvoRoBroadcastManager.getInstance(activity);
        broadcastManager.registerReceiver(this, "com.talretra.wifishare.activity.ActivityAD.TAG");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {

        // The view is kept across view recreations and inflated only the first time, while data
        // and ads are reloaded on every call.
        if(rootView==null)
        {
            rootView=initializingView(inflater,container);
            initializingData();
        }
        else
        {
            initializingData();
        }
        // A cached view can still be attached to its old container, and a view may have only one
        // parent, so it is detached before being returned.
        ViewGroup parent=(ViewGroup)rootView.getParent();
        if(parent!=null)
        {
            parent.removeView(rootView);
        }
        
        return rootView;
    }
    private View initializingView(LayoutInflater inflater,ViewGroup container)
    {
        View rootView=inflater.inflate(R.layout.fragment_about,container,false);
        textVersion=rootView.findViewById(R.id.id_version);
        textCopyright=rootView.findViewById(R.id.help_copyright);

        flAd0 = rootView.findViewById(R.id.fl_ad0);
        flAd1 = rootView.findViewById(R.id.fl_ad1);
        flAd2 = rootView.findViewById(R.id.fl_ad2);
        flAd3 = rootView.findViewById(R.id.fl_ad3);
        flAd4 = rootView.findViewById(R.id.fl_ad4);
        flAd5 = rootView.findViewById(R.id.fl_ad5);

        rootView.findViewById(R.id.help_feedback).setOnClickListener((v)->{
            startActivity(new Intent(getActivity(),ActivityFeedback.class));
        });
        
        
        rootView.findViewById(R.id.help_support_private).setOnClickListener((v)->{
            startActivity(new Intent(getActivity(),ActivityCopyright.class));
        });
        
        View.OnClickListener gotoScoreListener=(v)->{
            try{
                String scheme="market://search?q=dummy"; 
                String detailsFormat="market://details?id=%1$s"; 

                Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(scheme));
                List<ResolveInfo> list=activity.getPackageManager().queryIntentActivities(intent,0);
                // For example, with no store app installed the list is empty, so the http URL
                // opens instead.
                if(list.size()>0)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(String.format(detailsFormat,getActivity().getPackageName()))));
                }
                else
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+getActivity().getPackageName())));
                }
            }
            catch(ActivityNotFoundException e)
            {
                Toast.makeText(getActivity(),"Market not installed",Toast.LENGTH_SHORT).show();
            }
        };

        // Long-pressing either support item opens ActivityAD, and returning true consumes the
        // press.
        rootView.findViewById(R.id.help_support).setOnLongClickListener((v)->{
            startActivity(new Intent(getActivity(),ActivityAD.class));
            return true;
        });
        
        rootView.findViewById(R.id.help_support_1).setOnClickListener(gotoScoreListener);
        rootView.findViewById(R.id.help_support_1).setOnLongClickListener((v)->{
            startActivity(new Intent(getActivity(),ActivityAD.class));
            return true;
        });
        
        return rootView;
    }
    
    
    private void initializingData()
    {
        try
        {
            // If this throws, the catch below only logs the error, so the texts and all ad setup
            // are skipped.
            PackageInfo pi=activity.getPackageManager().getPackageInfo(activity.getPackageName(),PackageManager.GET_CONFIGURATIONS); 
            textVersion.setText(String.format("版本 %1$s",pi.versionName));
            // Passes the current Date to the help_copyright format string.
            textCopyright.setText(activity.getString(R.string.help_copyright,new Date()));

            // The banner goes into flAd0 at once; flAd1 to flAd5 get native ads later through
            // handler messages 1 to 5.
            if(Constants.isShowAD()){
                UtilADView.loadBannerADView(getActivity(),flAd0);
                
                UtilADView.loadAlertADView(getActivity(), 10,5,true);
                
                // Delays are in milliseconds, so loads run in the order 4 (100), 1 (500), 2 (800),
                // 3 (900), then 5 (1200).
                handler.sendEmptyMessageDelayed(1, 500);
                handler.sendEmptyMessageDelayed(2, 800);
                handler.sendEmptyMessageDelayed(3,900);
                handler.sendEmptyMessageDelayed(4,100);
                handler.sendEmptyMessageDelayed(5,1200);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    Handler handler=new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg)
        {
            // Messages can arrive after the fragment detaches or the activity finishes, so a null
            // or finishing activity ends handling without loading anything.
            Activity activity = getActivity();
            if (activity==null || activity.isFinishing()){
                return true;
            }

            if(unVisiable){
                return true;
            }

            // what selects the container: values 1 to 5 map to flAd1 to flAd5, and any other value
            // is ignored but still reported as handled.
            if (msg.what==1){
                UtilADView.loadNativeADView(activity,flAd1);
            } else if(msg.what==2){
                UtilADView.loadNativeADView(activity,flAd2);
            }
            else if(msg.what==3)
            {
                UtilADView.loadNativeADView(activity,flAd3);
            }
            else if(msg.what==4)
            {
                UtilADView.loadNativeADView(activity,flAd4);
            }
            else if(msg.what==5)
            {
                UtilADView.loadNativeADView(activity,flAd5);
            }
            return true;
        }}
    );
    
    @Override
    public void onClick(View v)
    {
        // Same store-opening logic as gotoScoreListener, applied to help_support_1.
        if(v.getId()==R.id.help_support_1){
            try{
                String scheme="market://search?q=dummy"; 
                String detailsFormat="market://details?id=%1$s"; 
    
                Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(scheme));
                List<ResolveInfo> list=activity.getPackageManager().queryIntentActivities(intent,0);
                if(list.size()>0)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(String.format(detailsFormat,getActivity().getPackageName()))));
                }
                else
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+getActivity().getPackageName())));
                }
            }
            catch(ActivityNotFoundException e)
            {
                Toast.makeText(getActivity(),"Market not installed",Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    public boolean onBackPressed()
    {
        return false;
    }
    @Override
    public void onReceiveDalvoRoBroadcast(Context context,Intent intent,Object obj)
    {
        // Only the action registered in onCreate is handled; any other action falls through the
        // switch.
        switch(intent.getAction())
        {
            case "com.talretra.wifishare.activity.ActivityAD.TAG":
            {
                // Posting on handler ties the delayed start to onDestroy, which removes it if the
                // fragment is destroyed within the two seconds.
                handler.postDelayed(new Runnable(){
    
                    @Override
                    public void run()
                    {
                        startActivity(new Intent(getActivity(),ActivityAD.class));
                    }},2000);
                break;
            }
        }
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Passing null removes every pending message and runnable, so no ad load or ActivityAD
        // start happens after destruction.
        handler.removeCallbacksAndMessages(null);
        if(broadcastManager!=null)
        {
            broadcastManager.unregisterReceiver(this);
        }
    }
}
