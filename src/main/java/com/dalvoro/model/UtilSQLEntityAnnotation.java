/*
 * Converts entity objects to ContentValues for writes, and converts cursor rows back into new
 * entity instances, using reflection over the fields marked @SQLId or @SQLColumn. columnFields
 * picks those instance fields and makes them accessible, and columnName maps each one to its
 * column, so the projection, serialize and deSerialize all agree on one field set and one set of
 * names. deSerialize learns the entity class from the type argument of the anonymous subclass that
 * getExtendsedClass returns, so that subclass must name a concrete class.
 */
package com.dalvoro.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps an @SQLEntity to ContentValues and back. Subclass it anonymously as
 * UtilSQLEntityAnnotation&lt;Entity&gt;; the type argument names the entity class.
 */
public abstract class UtilSQLEntityAnnotation<T> {

    /** Returns the anonymous subclass, whose generic superclass carries T. */
    public abstract Class<?> getExtendsedClass();

    public static String[] getSQLEntityProjects(Class<?> entityClass) {
        List<String> names = new ArrayList<String>();
        for (Field f : columnFields(entityClass)) {
            names.add(columnName(f));
        }
        return names.toArray(new String[0]);
    }

    /** Non-null fields only, so column DEFAULTs apply to the rest. */
    public ContentValues serialize(T entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columnFields(entity.getClass())) {
                Object v = f.get(entity);
                String name = columnName(f);
                // Integer, Long and Double values keep their numeric types; any other non-null
                // value is stored as its toString text.
                if (v instanceof Integer) values.put(name, (Integer) v);
                else if (v instanceof Long) values.put(name, (Long) v);
                else if (v instanceof Double) values.put(name, (Double) v);
                else if (v != null) values.put(name, v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Reads the current row; columns absent from the cursor or NULL leave the field null. */
    @SuppressWarnings("unchecked")
    public T deSerialize(Cursor cursor) throws SQLException {
        try {
            // For new UtilSQLEntityAnnotation<Note>(){...}, with getExtendsedClass returning
            // getClass(), this yields Note; a raw subclass fails the cast, and that failure
            // surfaces as SQLException.
            Class<T> entityClass = (Class<T>) ((ParameterizedType) getExtendsedClass().getGenericSuperclass()).getActualTypeArguments()[0];
            // The entity class needs a no-argument constructor.
            T entity = entityClass.getDeclaredConstructor().newInstance();
            for (Field f : columnFields(entityClass)) {
                int i = cursor.getColumnIndex(columnName(f));
                if (i < 0 || cursor.isNull(i)) continue;
                Class<?> t = f.getType();
                // The Java field type picks the cursor getter; every other type receives
                // getString, so such a field must accept a String.
                if (t == Integer.class) f.set(entity, cursor.getInt(i));
                else if (t == Long.class) f.set(entity, cursor.getLong(i));
                else if (t == Double.class) f.set(entity, cursor.getDouble(i));
                else f.set(entity, cursor.getString(i));
            }
            return entity;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    private static String columnName(Field f) {
        SQLColumn column = f.getAnnotation(SQLColumn.class);
        // columnFields only admits a field without @SQLColumn when it carries @SQLId, so such a
        // field maps to _id; a field with both annotations takes the @SQLColumn name.
        return column != null ? column.name() : "_id";
    }

    private static List<Field> columnFields(Class<?> entityClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : entityClass.getDeclaredFields()) {
            // Static fields are never columns, even when they are annotated.
            if (Modifier.isStatic(f.getModifiers())) continue;
            if (f.isAnnotationPresent(SQLId.class) || f.isAnnotationPresent(SQLColumn.class)) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }
}
