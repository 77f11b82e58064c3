/*
 * Reaches non-public members of any object by reflection, walking from its runtime class up
 * through each superclass until a match is found. Both methods make the member accessible before
 * use and throw the usual reflective exception when nothing in the hierarchy matches.
 */
package org.ox.ui.statusbar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射工具：读取第三方页面的私有字段、调用其方法（沿父类查找）
 */
public class ReflectUtil {

    public static Object getFieldValue(Object target, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // The nearest declaration wins, so a subclass field hides a superclass field with the same
        // name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // 继续在父类中查找
            }
        }
        throw new NoSuchFieldException(fieldName + " in " + target.getClass().getName());
    }

    /**
     * 按方法名和参数个数调用方法，args 为 null 表示无参数
     */
    public static Object invokeMethod(Object target, String methodName, Object[] args) throws ReflectiveOperationException {
        int count = args == null ? 0 : args.length;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Methods match by name and argument count only; with two overloads of the same
                // count, the first one that getDeclaredMethods returns is used, and that order is
                // not fixed.
                if (method.getName().equals(methodName) && method.getParameterTypes().length == count) {
                    method.setAccessible(true);
                    // An exception thrown by the target method arrives wrapped in
                    // InvocationTargetException.
                    return method.invoke(target, args == null ? new Object[0] : args);
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
    }
}
