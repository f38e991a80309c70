/*
 * Static helpers that look up a method or field by its exact name, make it accessible, and then
 * invoke or read it.
 */
package com.quanorix.support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective calls into the plugin. A null target means a static member. Exceptions thrown by the
 * called method arrive wrapped in an InvocationTargetException, whose getCause is the original.
 */
public class ReflectInvoker {
    public static Object invoke(Class clazz, Object target, String name) throws Exception {
        return invoke(clazz, target, name, new Class[0], new Object[0]);
    }

    public static Object invoke(Class clazz, Object target, String name, Class[] types, Object[] args) throws Exception {
        // getDeclaredMethod finds only methods declared on clazz itself, not inherited ones, and
        // types must match the parameter types exactly.
        Method method = clazz.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    public static Object getField(Class clazz, Object target, String name) throws Exception {
        // As with methods, only fields declared on clazz itself are found, not inherited ones.
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
