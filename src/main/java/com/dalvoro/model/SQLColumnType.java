package com.dalvoro.model;

/** Column types with their SQLite declared type (INTEGER and LONG both get integer affinity). */
public enum SQLColumnType {
    TEXT("TEXT"), DOUBLE("REAL"), INTEGER("INTEGER"), LONG("INTEGER");

    public final String sqlType;

    SQLColumnType(String sqlType) {
        this.sqlType = sqlType;
    }
}
