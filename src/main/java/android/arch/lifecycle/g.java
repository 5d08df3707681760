/*
 * Turns an arbitrary lifecycle observer object into a GenericLifecycleObserver. Full and generic
 * observers are handled directly. Other classes are classified once: 2 means generated adapter
 * constructors were found and cached in ai, and 1 means reflection. e(Class) memoizes that
 * classification in ah. f searches for a generated adapter named after the class and, failing
 * that, merges the adapter lists of a qualifying superclass and interfaces.
 */
package android.arch.lifecycle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo
public class g {
    private static Map<Class, Integer> ah = new HashMap<>();
    private static Map<Class, List<Constructor<? extends GeneratedAdapter>>> ai = new HashMap<>();

    /**
     * Wraps each reflective instantiation failure in an unchecked RuntimeException, so callers
     * handle no checked exceptions.
     */
    private static GeneratedAdapter a(Constructor<? extends GeneratedAdapter> constructor, Object observerObj) {
        try {
            return constructor.newInstance(new Object[]{observerObj});
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @NonNull
    static GenericLifecycleObserver c(Object object) {
        if (object instanceof FullLifecycleObserver) {
            return new FullLifecycleObserverAdapter((FullLifecycleObserver) object);
        }
        if (object instanceof GenericLifecycleObserver) {
            return (GenericLifecycleObserver) object;
        }
        Class cls = object.getClass();
        // Any result other than 2, that is 1, falls back to the reflective observer.
        if (e(cls) != 2) {
            return new ReflectiveGenericLifecycleObserver(object);
        }
        // A result of 2 is only ever returned after f has stored this class's constructor list in
        // ai, so the lookup is not null.
        List list = (List) ai.get(cls);
        // One constructor gives a single-adapter observer; more give a composite holding one
        // adapter per constructor, in list order.
        if (list.size() == 1) {
            return new SingleGeneratedAdapterObserver(a((Constructor) list.get(0), object));
        }
        GeneratedAdapter[] adapters = new GeneratedAdapter[list.size()];
        for (int i = 0; i < list.size(); i++) {
            adapters[i] = a((Constructor) list.get(i), object);
        }
        return new CompositeGeneratedAdaptersObserver(adapters);
    }

    @Nullable
    private static Constructor<? extends GeneratedAdapter> d(Class<?> cls) {
        try {
            String str;
            Package pkg = cls.getPackage();
            String canonicalName = cls.getCanonicalName();
            String name = pkg != null ? pkg.getName() : "";
            if (!name.isEmpty()) {
                // Strips the package and its dot, e.g. canonical name com.x.Outer.Inner in package
                // com.x becomes Outer.Inner.
                canonicalName = canonicalName.substring(name.length() + 1);
            }
            if (name.isEmpty()) {
                str = e(canonicalName);
            } else {
                // Continuing the example, this gives com.x.Outer_Inner_LifecycleAdapter; a class
                // without a package uses its whole canonical name.
                str = name + "." + e(canonicalName);
            }
            Constructor declaredConstructor = Class.forName(str).getDeclaredConstructor(new Class[]{cls});
            if (!declaredConstructor.isAccessible()) {
                // Makes a non-public adapter constructor callable through newInstance.
                declaredConstructor.setAccessible(true);
            }
            return declaredConstructor;
        } catch (ClassNotFoundException e) {
            // No adapter class by that name means none was generated, so null lets f try other
            // routes.
            return null;
        } catch (NoSuchMethodException e) {
            // An adapter class that exists but has no constructor taking this class is treated as
            // an error, not as absence.
            throw new RuntimeException(e);
        }
    }

    private static int e(Class<?> cls) {
        if (ah.containsKey(cls)) {
            return ((Integer) ah.get(cls)).intValue();
        }
        int type = f(cls);
        ah.put(cls, Integer.valueOf(type));
        return type;
    }

    /**
     * Replaces every dot with an underscore and appends the suffix, e.g. Outer.Inner gives
     * Outer_Inner_LifecycleAdapter.
     */
    public static String e(String str) {
        return str.replace(".", "_") + "_LifecycleAdapter";
    }

    private static int f(Class<?> cls) {
        // Anonymous and local classes have no canonical name, so no adapter name can be built and
        // reflection is used.
        if (cls.getCanonicalName() == null) {
            return 1;
        }
        Constructor constructor = d(cls);
        if (constructor != null) {
            ai.put(cls, Collections.singletonList(constructor));
            return 2;
        } else if (a.O.a(cls)) {
            return 1;
        } else {
            Class superclass = cls.getSuperclass();
            List list = null;
            if (g(superclass)) {
                if (e(superclass) == 1) {
                    // A superclass that needs reflection forces reflection here too, because
                    // generated adapters would miss its handlers.
                    return 1;
                }
                // Copies the cached list because it may be an immutable singleton list, and addAll
                // below must not change the superclass's entry.
                list = new ArrayList(ai.get(superclass));
            }
            for (Class cls2 : cls.getInterfaces()) {
                if (g(cls2)) {
                    if (e(cls2) == 1) {
                        return 1;
                    }
                    if (list == null) {
                        // The list is created only when a qualifying interface appears and no
                        // superclass list exists.
                        list = new ArrayList();
                    }
                    list.addAll(ai.get(cls2));
                }
            }
            if (list != null) {
                ai.put(cls, list);
                return 2;
            }
            // Neither a generated adapter nor a qualifying supertype was found, so reflection is
            // used.
            return 1;
        }
    }

    private static boolean g(Class<?> cls) {
        // The null check covers getSuperclass returning null for Object and for interfaces.
        return cls != null && c.class.isAssignableFrom(cls);
    }
}
