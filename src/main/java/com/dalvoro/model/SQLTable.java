package com.dalvoro.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Table and database of an @SQLEntity class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SQLTable {

    String name();

    String databaseName();

    DatabaseNameType databaseType() default DatabaseNameType.CONSTANT;

    int version() default 1;

    enum DatabaseNameType {
        /** databaseName is the database file name as written. */
        CONSTANT
    }
}
