package com.prilatec.sdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls an adapter module that may be absent from the app. The class is resolved by setAll; one
 * instance (made with its no-arg constructor on the first instance call) receives every call until
 * the class changes. A missing class or method, or a call that throws, gives an error result.
 */
public class Reflection {
    private final String className;
    private String fullName;
    private Class<?> target;
    private Object instance;

    public Reflection(String className) {
        this.className = className;
    }

    /** Points this object at packageName.className; the same class again keeps its instance. */
    public void setAll(String packageName) {
        String name = packageName + "." + className;
        if (name.equals(fullName) && target != null) {
            return;
        }
        fullName = name;
        target = null;
        instance = null;
        try {
            target = Class.forName(name);
        } catch (Throwable e) {
            LogUtil.write_Log("Reflection", "no adapter class " + name + " : " + e);
        }
    }

    /** Calls the public method of that name whose parameters accept args (nulls, boxed primitives). */
    public RunResult run(String methodName, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        if (target == null) {
            return new RunResult(true);
        }
        Method method = find(methodName, a);
        if (method == null) {
            LogUtil.write_Log("Reflection", "no method " + fullName + "." + methodName + " for " + a.length + " args");
            return new RunResult(true);
        }
        try {
            Object receiver = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                if (instance == null) {
                    instance = target.getDeclaredConstructor().newInstance();
                }
                receiver = instance;
            }
            method.invoke(receiver, a);
            return new RunResult(false);
        } catch (InvocationTargetException e) {
            LogUtil.write_Log("Reflection", fullName + "." + methodName + " threw " + e.getCause());
        } catch (Throwable e) {
            LogUtil.write_Log("Reflection", fullName + "." + methodName + " failed : " + e);
        }
        return new RunResult(true);
    }

    private Method find(String name, Object[] args) {
        for (Method m : target.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == boolean.class) return Boolean.class;
        if (t == long.class) return Long.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return Character.class;
    }

    public static class RunResult {
        private final boolean error;

        RunResult(boolean error) {
            this.error = error;
        }

        public boolean isError() {
            return error;
        }
    }
}
