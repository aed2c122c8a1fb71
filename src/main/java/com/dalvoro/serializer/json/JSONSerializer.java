package com.dalvoro.serializer.json;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Fills @JSONField fields of a new object from a JSONObject. */
public class JSONSerializer {

    /** Integer fields take numbers or numeric text, String fields take any value as text; missing keys stay null. */
    public Object deSerialize(JSONObject json, Class<?> clazz) throws JSONSerializingException {
        try {
            Object entity = clazz.getDeclaredConstructor().newInstance();
            for (Field f : clazz.getDeclaredFields()) {
                JSONField jsonField = f.getAnnotation(JSONField.class);
                if (jsonField == null || Modifier.isStatic(f.getModifiers())) continue;
                String key = jsonField.value().length() > 0 ? jsonField.value() : f.getName();
                if (json.isNull(key)) continue;
                f.setAccessible(true);
                if (f.getType() == Integer.class || f.getType() == int.class) {
                    f.set(entity, json.getInt(key));
                } else {
                    f.set(entity, json.optString(key));
                }
            }
            return entity;
        } catch (Exception e) {
            throw new JSONSerializingException(1);
        }
    }
}
