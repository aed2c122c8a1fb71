/*
 * Fills a target's @InjectId fields by walking its class and then each superclass, stopping at the
 * first class named under android., androidx. or java. Each found field is set to
 * root.findViewById of its id. The Activity form searches the window's decor view, so it only
 * finds views once the content view is set.
 */
package com.dalvoro.util.inject;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Fills @InjectId fields (also those declared in superclasses) with views found by id.
 */
public class Injector {

    public static void injecting(Activity activity) {
        injecting(activity, activity.getWindow().getDecorView());
    }

    public static void injecting(Object target, View root) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            String name = c.getName();
            // Because of this stop, a subclass of Activity scans only the app's own classes above
            // the framework base.
            if (name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")) {
                break;
            }
            for (Field field : c.getDeclaredFields()) {
                InjectId inject = field.getAnnotation(InjectId.class);
                if (inject == null) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    // A missing view stores null without error; a view of the wrong type, or null
                    // into a primitive field, throws IllegalArgumentException, which is rethrown
                    // below with the class and field name.
                    field.set(target, root.findViewById(inject.id()));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new IllegalStateException("cannot inject " + c.getName() + "." + field.getName(), e);
                }
            }
        }
    }
}
