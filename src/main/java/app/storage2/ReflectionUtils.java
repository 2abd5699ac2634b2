/*
 * Reflection helpers used to read Environment's legacy external storage directory. Failures in
 * class or method lookup become null rather than exceptions. An exception thrown by the invoked
 * method itself is logged with its stack trace and rethrown wrapped in RuntimeException.
 */
package app.storage2;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.test.flashtest.util.AppLog;

public abstract class ReflectionUtils {

    public static File getLegacyExternalStorageDir() {
        String methodName = "getLegacyExternalStorageDirectory";
        Class clazz = findClass("android.os.Environment");
        Method method = findMethod(clazz, methodName);
        // Invoked as a static method: null receiver, no arguments.
        return (File) invokeMethod(method, null);
    }

    public static String getStackTraceString(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : throwable.getStackTrace()) {
            sb.append(e.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    public static Class findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on that class, not inherited ones; a missing
     * method or a null class gives null.
     */
    public static Method findMethod(Class clazz, String methodName, Class... parameterTypes) {
        try {
            return clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null method raises NullPointerException, which the general catch turns into a null result,
     * as it does for access errors.
     */
    private static Object invokeMethod(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            AppLog.logDebug("reflection", getStackTraceString(e.getCause()));
            throw new RuntimeException(e);
        } catch (Exception e) {
            return null;
        }
    }
}
