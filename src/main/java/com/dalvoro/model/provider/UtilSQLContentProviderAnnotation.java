package com.dalvoro.model.provider;

import android.net.Uri;

/** Reads @SQLContentProvider. */
public final class UtilSQLContentProviderAnnotation {

    private UtilSQLContentProviderAnnotation() {
    }

    /** content://authorities/contentPath, or null when the class has no @SQLContentProvider. */
    public static Uri getContentURI(Class<?> entityClass) {
        SQLContentProvider provider = entityClass.getAnnotation(SQLContentProvider.class);
        if (provider == null) return null;
        return Uri.parse("content://" + provider.authorities() + "/" + provider.contentPath());
    }
}
