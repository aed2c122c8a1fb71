/*
 * Adds the file fields of a decoded frame to the type, length and content kept by BaseMessage.
 * fileNameLength is set and printed but has no getter, and toString adds the three fields after
 * the base class's text.
 */
package com.talretra.wifishare.message.model;

/**
 * A file frame (FILE, FILE_INFO, FILE_CALLBACK): the file's length and name.
 */
public class FileMessage extends BaseMessage {
    private int fileLength;
    private String fileName;
    private int fileNameLength;

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileNameLength(int fileNameLength) {
        this.fileNameLength = fileNameLength;
    }

    @Override
    public String toString() {
        return super.toString() + "{fileLength=" + fileLength + ", fileName=" + fileName + ", fileNameLength=" + fileNameLength + "}";
    }
}
