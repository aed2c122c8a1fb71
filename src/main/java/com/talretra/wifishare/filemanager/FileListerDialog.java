package com.talretra.wifishare.filemanager;

/**
 * Holds the filter choices of the local file list.
 */
public class FileListerDialog {

    public enum FILE_FILTER {ALL_FILES, DIRECTORY_ONLY, AUDIO_ONLY, IMAGE_ONLY, VIDEO_ONLY}
}
