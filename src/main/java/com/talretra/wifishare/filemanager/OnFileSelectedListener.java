package com.talretra.wifishare.filemanager;

import java.io.File;

/**
 * Callback raised when an entry is clicked; the action argument is passed through as given.
 */
public interface OnFileSelectedListener
{
    /**
     * 文件被点击
     * @param file 文件或者文件夹
     * @param action 动作，预留
     */
    public void onFileSelected(File file,String action);
}
