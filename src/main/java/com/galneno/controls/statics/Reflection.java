package com.galneno.controls.statics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A helper class for Java Reflection.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Reflection {

    private static Class GetClass(Object object) {
        return (object instanceof Class) ? (Class) object : object.getClass();
    }

    private static Field GetField(Object object, String field) throws NoSuchFieldException {
        Class c = GetClass(object);
        return c.getDeclaredField(field);
    }

    public static Object GetProrerty(Object object, String field) {
        Object r = null;
        try {
            Field declaredField = GetField(object, field);
            declaredField.setAccessible(true);
            r = declaredField.get(object);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return r;
    }

    public static boolean SetProrerty(Object object, String field, Object value) {
        try {
            Field declaredField = GetField(object, field);
            declaredField.setAccessible(true);
            declaredField.set(object, value);
            return true;
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return false;
    }

    public static Object CallMethod(Object object, String methodName, Class[] params, Object[] values) {
        Object r = null;
        try {
            if (Strings.isEmptyOrNull(methodName)) throw new Exception("No method submitted.");
            if (params == null) params = new Class[0];
            if (values == null) values = new Object[0];
            Class c = GetClass(object);
            Method method = c.getDeclaredMethod(methodName, params);
            method.setAccessible(true);
            r = method.invoke(object, values);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return r;
    }



}
