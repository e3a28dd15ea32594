/*
 * Stand-in for the dependency injection container's injector, which cannot be had. It hands the
 * work on to Guice, binds itself, and calls the @PostConstruct methods (javax and jakarta,
 * inherited ones first) of every object it has injected.
 */
package org.cyreto.genesis;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Injector {

    private final com.google.inject.Injector injector;

    public Injector(Module... modules) {
        List<Module> allModules = new ArrayList<>(Arrays.asList(modules));
        allModules.add(new AbstractModule() {
            @Override
            protected void configure() {
                bind(Injector.class).toInstance(Injector.this);
                bindListener(Matchers.any(), new TypeListener() {
                    @Override
                    public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
                        List<Method> postConstructMethods = postConstructMethodsOf(type.getRawType());
                        if (!postConstructMethods.isEmpty()) {
                            encounter.register((InjectionListener<I>) instance -> invokeAll(instance, postConstructMethods));
                        }
                    }
                });
            }
        });
        this.injector = Guice.createInjector(allModules);
    }

    public <T> T getInstance(Class<T> clazz) {
        return injector.getInstance(clazz);
    }

    protected List<Method> postConstructMethodsOf(Class<?> clazz) {
        List<Method> methods = new ArrayList<>();
        Set<String> overridden = new HashSet<>();
        // From the class up to Object; an overriding method is called in place of the one it
        // overrides, and superclass methods are called first.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                if (overridden.add(signature) && isPostConstruct(method)) {
                    method.setAccessible(true);
                    methods.add(0, method);
                }
            }
        }
        return methods;
    }

    protected boolean isPostConstruct(Method method) {
        return method.isAnnotationPresent(javax.annotation.PostConstruct.class)
                || method.isAnnotationPresent(jakarta.annotation.PostConstruct.class);
    }

    protected void invokeAll(Object instance, List<Method> methods) {
        for (Method method : methods) {
            try {
                method.invoke(instance);
            } catch (InvocationTargetException ex) {
                throw new IllegalStateException("@PostConstruct method " + method + " failed", ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
