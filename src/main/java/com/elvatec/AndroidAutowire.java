/*
 * Binds Android activities and fragments to annotations by reflection, walking from the object's
 * runtime class up through its superclasses and stopping before baseClass, so members declared in
 * baseClass or above are ignored. SaveInstance fields are saved to and restored from a Bundle
 * under keys made from declaring class and field name; the nearest class carrying AndroidLayout
 * supplies the layout id; AndroidView fields receive views found under a root view; and OnClick
 * methods become click listeners on the views they list. BaseAutowireActivity restores fields
 * first, then sets the layout, and wiring runs inside setContentView, so views exist before
 * lookup. Reflection and lookup failures surface as AndroidAutowireException.
 */
package com.elvatec;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads the com.elvatec annotations by reflection, walking the classes of the target up to (not
 * including) the given base class.
 */
public class AndroidAutowire {

    public static void loadFieldsFromBundle(final Bundle bundle, final Object target, final Class<?> baseClass) {
        // A null bundle, as on an activity's first creation, leaves every field at its initial
        // value.
        if (bundle == null) {
            return;
        }
        for (Class<?> c = target.getClass(); c != null && c != baseClass; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                // Only fields whose key is present are assigned, and the stored object is set as
                // is.
                if (field.isAnnotationPresent(SaveInstance.class) && bundle.containsKey(key(field))) {
                    set(field, target, bundle.get(key(field)));
                }
            }
        }
    }

    public static void saveFieldsToBundle(final Bundle bundle, final Object target, final Class<?> baseClass) {
        for (Class<?> c = target.getClass(); c != null && c != baseClass; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(SaveInstance.class)) {
                    continue;
                }
                final Object value = get(field, target);
                // Parcelable is tested first, so a value that is both goes in as Parcelable; null
                // and values of neither kind are not saved, and restore then leaves that field at
                // its default.
                if (value instanceof Parcelable) {
                    bundle.putParcelable(key(field), (Parcelable) value);
                } else if (value instanceof Serializable) {
                    bundle.putSerializable(key(field), (Serializable) value);
                }
            }
        }
    }

    public static int getLayoutResourceByAnnotation(final Object target, final Context context, final Class<?> baseClass) {
        for (Class<?> c = target.getClass(); c != null && c != baseClass; c = c.getSuperclass()) {
            // The walk starts at the subclass, so a subclass's layout wins over its parent's.
            final AndroidLayout layout = c.getAnnotation(AndroidLayout.class);
            if (layout != null) {
                return layout.value();
            }
        }
        // 0 means no class in range carries the annotation; BaseAutowireActivity then skips
        // setting a layout.
        return 0;
    }

    public static void autowireFragment(final Fragment fragment, final Class<?> baseClass, final View contentView, final Context context) {
        wire(fragment, baseClass, contentView, context);
    }

    public static void autowire(final Activity activity, final Class<?> baseClass) {
        // The decor view is the window's root, so views anywhere in the activity's window are
        // found.
        wire(activity, baseClass, activity.getWindow().getDecorView(), activity);
    }

    private static void wire(final Object target, final Class<?> baseClass, final View root, final Context context) {
        for (Class<?> c = target.getClass(); c != null && c != baseClass; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                final AndroidView annotation = field.getAnnotation(AndroidView.class);
                if (annotation == null) {
                    continue;
                }
                // Priority: an explicit resource value, else the resource named by id(), else the
                // field's own name; a field txtTitulo with neither set looks up the id resource
                // named "txtTitulo".
                final int id = annotation.value() != 0 ? annotation.value()
                        : idOf(context, annotation.id().isEmpty() ? field.getName() : annotation.id());
                final View view = root.findViewById(id);
                // A missing view that is not required still assigns null to the field.
                if (view == null && annotation.required()) {
                    throw new AndroidAutowireException("No view " + field.getName() + " in " + c.getName());
                }
                set(field, target, view);
            }
            for (final Method method : c.getDeclaredMethods()) {
                final OnClick annotation = method.getAnnotation(OnClick.class);
                if (annotation == null) {
                    continue;
                }
                // Lets private handler methods be invoked from the listener.
                method.setAccessible(true);
                for (int id : annotation.value()) {
                    final View view = root.findViewById(id);
                    if (view == null) {
                        if (annotation.required()) {
                            throw new AndroidAutowireException("No view for " + method.getName() + " in " + c.getName());
                        }
                        continue;
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Handlers take either no arguments or one, which receives the
                                // clicked view.
                                if (method.getParameterTypes().length == 0) {
                                    method.invoke(target);
                                } else {
                                    method.invoke(target, v);
                                }
                            } catch (Exception e) {
                                // For an exception thrown by the handler, getCause gives that
                                // exception instead of the reflective wrapper, and the rethrow
                                // happens on the thread that dispatches the click.
                                throw new AndroidAutowireException(method.getName() + ": " + e.getCause());
                            }
                        }
                    });
                }
            }
        }
    }

    private static int idOf(final Context context, final String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private static String key(final Field field) {
        // Using the declaring class keeps same-named fields in a subclass and its parent under
        // distinct keys.
        return field.getDeclaringClass().getName() + "." + field.getName();
    }

    private static Object get(final Field field, final Object target) {
        try {
            // Needed to read private and protected fields.
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new AndroidAutowireException(e.getMessage());
        }
    }

    private static void set(final Field field, final Object target, final Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new AndroidAutowireException(e.getMessage());
        }
    }
}
