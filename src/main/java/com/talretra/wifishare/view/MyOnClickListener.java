/*
 * Abstract click listener that keeps the varargs given to its constructor so that subclasses'
 * onClick code can read them by index through getInitParams.
 */
package com.talretra.wifishare.view;

import android.view.View;

public abstract class MyOnClickListener<T> implements View.OnClickListener {
    protected T[] initParams;

    public MyOnClickListener(T... initParams) {
        this.initParams = initParams;
    }

    public T getInitParams(int index) {
        return initParams[index];
    }
}
