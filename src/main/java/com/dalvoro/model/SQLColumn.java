package com.dalvoro.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Maps a field to a table column; an empty defaultValue means no DEFAULT. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SQLColumn {

    String name();

    SQLColumnType type();

    String defaultValue() default "";
}
