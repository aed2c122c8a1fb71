// Stand-in for the Tencent GDT ad SDK (not served by any registry): a native express ad view holding a placeholder box; render() reports success.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdBox;

public class NativeExpressADView extends FrameLayout {
    private final NativeExpressAD.NativeExpressADListener listener;
    private NativeExpressMediaListener mediaListener;

    NativeExpressADView(Context context, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        addView(AdBox.make(context));
    }

    public AdData getBoundData() {
        return () -> 1;
    }

    public void setMediaListener(NativeExpressMediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void preloadVideo() {
        AdBox.post(() -> mediaListener.onVideoCached(this), 0);
    }

    public void render() {
        AdBox.post(() -> listener.onRenderSuccess(this), 0);
    }

    public void destroy() {
    }

    public interface AdData {
        int getAdPatternType();
    }
}
