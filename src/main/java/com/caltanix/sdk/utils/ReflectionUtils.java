package com.caltanix.sdk.utils;

import java.lang.reflect.Method;

/**
 * Lookups of optional SDK classes by name, so a module that is not packaged only makes the call
 * fail.
 */
public class ReflectionUtils {
    private static final String LOG_TAG = "ReflectionUtils";

    /**
     * Calls a public static method; null args mean no arguments. Any failure gives null.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args) {
        try {
            Object[] params = args != null ? args : new Object[0];
            // Only name and parameter count select the method, so overloads with the same count
            // cannot be told apart.
            Method method = findMethod(Class.forName(className), methodName, params.length);
            return method.invoke(null, params);
        } catch (Exception e) {
            // Logged at debug level, so these failures show only while debug is on.
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "invokeStaticMethod failed: " + className + "." + methodName + " " + e);
            return null;
        }
    }

    /**
     * Calls the method on the class's getInstance() singleton; throws when the class or method is
     * missing.
     */
    public static Object invokeInstanceMethod(String className, String methodName, Class[] types, Object[] args) throws Exception {
        // The class needs a public static getInstance() with no arguments.
        Object target = Class.forName(className).getMethod("getInstance").invoke(null);
        return invokeInstanceMethod(target, methodName, types, args);
    }

    public static Object invokeInstanceMethod(Object target, String methodName, Class[] types, Object... args) throws Exception {
        // types must match the declared parameter types exactly. getMethod finds only public
        // methods, inherited ones included.
        return target.getClass().getMethod(methodName, types).invoke(target, args);
    }

    private static Method findMethod(Class<?> clazz, String methodName, int paramCount) throws NoSuchMethodException {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == paramCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }
}
