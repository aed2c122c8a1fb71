/*
 * Delivers named actions within the process. registerReceiver records which actions each Receiver
 * wants; sendBroadcast wraps the action and any Bundle in an Intent and posts delivery to the main
 * looper; deliver then calls every receiver whose list holds that action. The receivers map is
 * read and written only under the instance lock, so any thread may register or send. Because
 * delivery is posted, sendBroadcast returns before any receiver runs, even when it is called on
 * the main thread.
 */
package com.dalvoro.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process event bus, one per process: actions go to registered receivers on the main thread,
 * never through Context.sendBroadcast.
 */
public class DalvoRoBroadcastManager {

    private static final String KEY_TYPE = "type";
    /**
     * When this is replaced, receivers registered on the old instance stay there and stop
     * receiving new broadcasts.
     */
    private static DalvoRoBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /* 接收者 -> 动作列表, 按身份比较 */
    private final Map<Receiver<?>, List<String>> receivers = new LinkedHashMap<>();

    private DalvoRoBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized DalvoRoBroadcastManager getInstance(Context context) {
        // 同一进程里应用上下文不变; 换了应用 (如测试之间) 才重建
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DalvoRoBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * One receiver may hold several actions; registering the same action again adds nothing, so a
     * receiver gets each broadcast once.
     */
    public synchronized void registerReceiver(Receiver<?> receiver, String action) {
        List<String> actions = receivers.get(receiver);
        if (actions == null) {
            actions = new ArrayList<>();
            receivers.put(receiver, actions);
        }
        if (!actions.contains(action)) {
            actions.add(action);
        }
    }

    /**
     * Drops every action of the receiver at once; there is no per-action removal.
     */
    public synchronized void unregisterReceiver(Receiver<?> receiver) {
        receivers.remove(receiver);
    }

    public void sendBroadcast(String action) {
        post(action, null, null);
    }

    public void sendBroadcast(String action, Bundle extras) {
        post(action, extras, null);
    }

    public void sendBroadcast(String action, Object object) {
        // A Bundle object is both copied into the intent extras and passed as the object; any
        // other object reaches receivers only as the third argument.
        post(action, object instanceof Bundle ? (Bundle) object : null, object);
    }

    private void post(String action, Bundle extras, final Object object) {
        final Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(intent, object);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent, Object object) {
        List<Receiver<Object>> targets = new ArrayList<>();
        synchronized (this) {
            // The LinkedHashMap keeps first-registration order, so receivers are called in that
            // order.
            for (Map.Entry<Receiver<?>, List<String>> e : receivers.entrySet()) {
                if (e.getValue().contains(intent.getAction())) {
                    targets.add((Receiver<Object>) e.getKey());
                }
            }
        }
        // A snapshot, so receivers may (un)register while being called.
        for (Receiver<Object> r : targets) {
            r.onReceiveDalvoRoBroadcast(context, intent, object);
        }
    }

    /**
     * Pairs with getTypeExtras, which reads the int under the same "type" key.
     */
    public static Bundle genTypeExtras(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        return bundle;
    }

    public static int getTypeExtras(Intent intent) {
        // A missing type reads as -1, so a type of -1 cannot be told apart from no type.
        return intent.getIntExtra(KEY_TYPE, -1);
    }

    public interface Receiver<T> {
        void onReceiveDalvoRoBroadcast(Context context, Intent intent, T object);
    }
}
