package com.dranenix.acmn.utils.optional.java;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Dynamic proxies around an existing object.
 */
public class DynProxyUtil {
    private DynProxyUtil() {
    }

    /**
     * A proxy implementing every interface of target (and of its superclasses). Each call on it
     * goes to handler.invoke(target, method, args): the handler gets the real target, not the
     * proxy, so it can call method.invoke on it.
     */
    public static Object newProxy(final Object target, final InvocationHandler handler) {
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces())
                interfaces.add(i);
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[0]), new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return handler.invoke(target, method, args);
                    }
                });
    }
}
