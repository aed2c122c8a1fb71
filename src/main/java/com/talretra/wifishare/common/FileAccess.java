/*
 * Describes one file-transfer record as a plain bean whose annotations map each field to a column
 * of table_file_access in the WifiShareFileAccess database at version 2, and name a content
 * provider authority and path for it. The int constants supply the codes stored in type, status
 * and fileTransferType. All fields are boxed, so a getter returns null for any value never set.
 */
package com.talretra.wifishare.common;

import com.dalvoro.model.SQLColumn;
import com.dalvoro.model.SQLColumnType;
import com.dalvoro.model.SQLEntity;
import com.dalvoro.model.SQLId;
import com.dalvoro.model.SQLTable;
import com.dalvoro.model.provider.SQLContentProvider;

@SQLEntity
@SQLTable(name = "table_file_access" ,databaseName = "WifiShareFileAccess"
        ,databaseType = SQLTable.DatabaseNameType.CONSTANT, version = 2)
@SQLContentProvider(authorities="com.talretra.wifishare.common.provider.FileAccess",
        contentPath="FileAccess")

public class FileAccess {

    /**
     * The type codes are TYPE_SEND 0, TYPE_RECEIVE 1 and TYPE_AD 2, the last two declared further
     * down, and the type column's declared default 0 equals TYPE_SEND.
     */
    public static final int TYPE_SEND = 0;
    /**
     * The status codes are 1 to 5, plus STATUS_NORMAL 0 below; the status column's declared
     * default of -1 matches none of them.
     */
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_UPLOADED = 3;
    public static final int STATUS_DOWNLOADED = 4;
    public static final int STATUS_FAIL = 5;
    /**
     * These codes, 0 to 3, go in fileTransferType, and its declared default 0 equals
     * TRANSFER_TYPE_P2P.
     */
    public static final int TRANSFER_TYPE_P2P = 0;
    public static final int TRANSFER_TYPE_WIFI = 1;
    public static final int TRANSFER_TYPE_BLUETOOTH = 2;
    public static final int TRANSFER_TYPE_FTP = 3;
    public static final int TYPE_RECEIVE = 1;
    public static final int TYPE_AD = 2;
    public static final int STATUS_NORMAL=0;

    @SQLId
    private Integer id;
    @SQLColumn(name="uri",type=SQLColumnType.TEXT)
    private String uri;
    @SQLColumn(name="path",type = SQLColumnType.TEXT)
    private String path;
    @SQLColumn(name="sort",type = SQLColumnType.DOUBLE)
    private Double sort;
    @SQLColumn(name="type",type=SQLColumnType.INTEGER,defaultValue = "0")
    private Integer type;
    @SQLColumn(name="status",type=SQLColumnType.INTEGER,defaultValue = "-1")
    private Integer status;
    /**
     * The field is named fileSize, but the column is named size, so raw queries must use size.
     */
    @SQLColumn(name = "size",type = SQLColumnType.LONG,defaultValue = "0")
    private Long fileSize;
    @SQLColumn(name = "file_transfer_size",type = SQLColumnType.LONG,defaultValue = "0")
    private Long fileTransferSize;
    @SQLColumn(name = "file_transfer_type",type = SQLColumnType.INTEGER,defaultValue = "0")
    private Integer fileTransferType;
    /**
     * The three date columns declare no default, unlike size and the type columns.
     */
    @SQLColumn(name = "date",type = SQLColumnType.LONG)
    private Long date;
    @SQLColumn(name = "file_transfer_date",type = SQLColumnType.LONG)
    private Long fileTransferDate;
    @SQLColumn(name = "file_transfer_finish_date",type = SQLColumnType.LONG)
    private Long fileTransferFinishDate;

    /**
     * Every getter and setter passes values straight through without checks, so unboxing a null
     * result into int or long throws NullPointerException.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Double getSort() {
        return sort;
    }

    public void setSort(Double sort) {
        this.sort = sort;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getFileTransferSize() {
        return fileTransferSize;
    }

    public void setFileTransferSize(Long fileTransferSize) {
        this.fileTransferSize = fileTransferSize;
    }

    public Integer getFileTransferType() {
        return fileTransferType;
    }

    public void setFileTransferType(Integer fileTransferType) {
        this.fileTransferType = fileTransferType;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Long getFileTransferDate() {
        return fileTransferDate;
    }

    public void setFileTransferDate(Long fileTransferDate) {
        this.fileTransferDate = fileTransferDate;
    }

    public Long getFileTransferFinishDate() {
        return fileTransferFinishDate;
    }

    public void setFileTransferFinishDate(Long fileTransferFinishDate) {
        this.fileTransferFinishDate = fileTransferFinishDate;
    }

    /**
     * Positional %n$s specifiers place each of the 13 arguments by index. super.toString()
     * supplies Object's class-name-and-hash prefix, and null fields print as null.
     */
    @Override
    public String toString(){
        return String.format("%1$s[id=%2$s, uri=%3$s, path=%4$s, sort=%5$s, type=%6$s, status=%7$s, fileSize=%8$s, fileTransferSize=%9$s, fileTransferType=%10$s, date=%11$s, fileTransferDate=%12$s, fileTransferFinishDate=%13$s]",super.toString(),id,uri,path,sort,type,status,fileSize,fileTransferSize,fileTransferType,date,fileTransferDate,fileTransferFinishDate);
    }
}
