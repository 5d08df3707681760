/*
 * Adds an APK's dex code and native library directory to an existing class loader, and can later
 * take a plugin loader's entries back out, all through reflection on the loader's private fields.
 * inject chooses a strategy from Build.VERSION.SDK_INT. At 14 and above it builds new elements
 * through the loader's pathList object and appends them with appendToField. Below 14 it creates a
 * DexClassLoader for the APK and copies that loader's path, file, zip and dex arrays into the base
 * PathClassLoader. injectDexPaths reverses such a merge, and injectWithSelector performs it; both
 * pick their branch by whether BaseDexClassLoader can be loaded. The inject, injectDexPaths and
 * injectWithSelector entry points turn the reflection exceptions they catch into an InjectResult,
 * so callers must check its success flag.
 */
package com.baidu.megapp.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class ClassLoaderInjectHelper {

    /**
     * Outcome of an inject or eject call; message holds the caught exception's localized message
     * on failure and null on success.
     */
    public static class InjectResult {
        public boolean success;

        public String message;

    }

    /**
     * Strategy used by inject for SDK levels 14 to 18: the loader's pathList object builds
     * elements with the two-argument makeDexElements, and these are appended after the existing
     * ones, so classes already on the base loader are found first.
     */
    private static final class PathListInjector {
        private static void inject(ClassLoader baseClassLoader, List<File> additionalClassPathEntries, File optimizedDirectory, File extractedLibsDirectory) throws IllegalArgumentException,
                IllegalAccessException, NoSuchFieldException, InvocationTargetException, NoSuchMethodException {

            // findField walks superclasses, so this works whether pathList is declared on the
            // loader's own class or inherited from BaseDexClassLoader.
            Field pathListField = findField(baseClassLoader, "pathList");
            Object dexPathList = pathListField.get(baseClassLoader);

            // The entries are copied into an ArrayList so the same argument fits both the
            // ArrayList and the List signature probed in makeDexElements.
            Object[] dexElements = makeDexElements(dexPathList, new ArrayList<File>(additionalClassPathEntries), optimizedDirectory);
            appendToField(dexPathList, "dexElements", dexElements);

            // The library directory is appended the same way, after the loader's existing
            // directories.
            File[] nativeLibraryDirectories = {extractedLibsDirectory};
            appendToField(dexPathList, "nativeLibraryDirectories", nativeLibraryDirectories);
        }

        /**
         * Tries makeDexElements(ArrayList, File) first and falls back to makeDexElements(List,
         * File); a NoSuchMethodException from the second lookup propagates to inject, which
         * reports it as a failed result.
         */
        private static Object[] makeDexElements(Object dexPathList, ArrayList<File> files, File optimizedDirectory) throws IllegalAccessException, InvocationTargetException,
                NoSuchMethodException {

            Method makeDexElement = null;
            try {
                makeDexElement = findMethod(dexPathList, "makeDexElements", ArrayList.class, File.class);
            } catch (NoSuchMethodException e) {
                // fall back to the List signature below
            }
            if (makeDexElement != null) {
                return (Object[]) makeDexElement.invoke(dexPathList, files, optimizedDirectory);
            }

            return (Object[]) findMethod(dexPathList, "makeDexElements", List.class, File.class).invoke(dexPathList, files, optimizedDirectory);
        }

    }

    /**
     * Strategy for SDK 19 and up, where the element factories also take an exception list. Besides
     * appending dex elements, it records the collected IOExceptions on the path list and adds the
     * library directory both as a path element and as a plain directory.
     */
    private static final class PathElementsInjector {
        private static void inject(ClassLoader baseClassLoader, List<File> additionalClassPathEntries, File optimizedDirectory, File extractedLibsDirectory) throws IllegalArgumentException,
                IllegalAccessException, NoSuchFieldException, InvocationTargetException, NoSuchMethodException {

            Field pathListField = findField(baseClassLoader, "pathList");
            Object dexPathList = pathListField.get(baseClassLoader);

            // Collects the IOExceptions that the reflected factory records for individual files;
            // the same list is later passed to makePathElements, which may add more.
            final ArrayList<IOException> suppressedExceptions = new ArrayList<IOException>();
            Object[] dexElements = invokeMakeDexElements(dexPathList, new ArrayList<File>(additionalClassPathEntries), optimizedDirectory, suppressedExceptions);
            appendToField(dexPathList, "dexElements", dexElements);

            // Skipped when the factory recorded nothing, so dexElementsSuppressedExceptions is
            // then left untouched.
            if (suppressedExceptions.size() > 0) {
                for (IOException e : suppressedExceptions) {
                    Log.w("ClassLoaderInjectHelper", "Exception in makeDexElement", e);
                }
                // The new exceptions are merged into dexElementsSuppressedExceptions so they stay
                // visible on the path list, not just in the log.
                Field suppressedExceptionsField = findField(dexPathList, "dexElementsSuppressedExceptions");
                IOException[] dexElementsSuppressedExceptions = (IOException[]) suppressedExceptionsField.get(dexPathList);

                // A null field means there were no earlier exceptions, so the new list alone
                // becomes the array.
                if (dexElementsSuppressedExceptions == null) {
                    dexElementsSuppressedExceptions = suppressedExceptions.toArray(new IOException[suppressedExceptions.size()]);
                } else {
                    // New exceptions go first and the existing ones follow: 2 new plus 3 existing
                    // give an array of 5, with the existing ones at indexes 2 to 4.
                    IOException[] combined = new IOException[suppressedExceptions.size() + dexElementsSuppressedExceptions.length];
                    suppressedExceptions.toArray(combined);
                    System.arraycopy(dexElementsSuppressedExceptions, 0, combined, suppressedExceptions.size(), dexElementsSuppressedExceptions.length);
                    dexElementsSuppressedExceptions = combined;
                }

                suppressedExceptionsField.set(dexPathList, dexElementsSuppressedExceptions);

            }

            // Adding a path element for the library directory is best effort. Any failure here,
            // such as a missing nativeLibraryPathElements field or no matching makePathElements,
            // is swallowed and printed only when MegUtils.isDebug() is true, and
            // nativeLibraryDirectories is still updated below.
            try {
                ArrayList<File> list = new ArrayList<File>();
                // The library directory goes in as the only file, so at most one new path element
                // is appended.
                list.add(extractedLibsDirectory);

                Object[] lNativeLibraryPathElements = invokeMakePathElements(dexPathList, list, optimizedDirectory, suppressedExceptions);

                appendToField(dexPathList, "nativeLibraryPathElements", lNativeLibraryPathElements);
            } catch (Exception e) {
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
            }

            // This append is outside the try, so a missing nativeLibraryDirectories field makes
            // inject return a failed result even though the dex elements were already added.
            File[] nativeLibraryDirectories = {extractedLibsDirectory};

            appendToField(dexPathList, "nativeLibraryDirectories", nativeLibraryDirectories);

        }

        /**
         * Finds a makePathElements overload by probing signatures in a fixed order. It tries the
         * three-argument (files, directory, exceptions) forms with each mix of List and ArrayList,
         * then the two-argument (files, exceptions) forms, then the one-argument List form. The
         * first one found wins, and its parameter count decides how it is called.
         */
        private static Object[] invokeMakePathElements(Object dexPathList, ArrayList<File> files, File optimizedDirectory, ArrayList<IOException> suppressedExceptions)
                throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

            Method makePathElements = null;
            try {
                makePathElements = findMethod(dexPathList, "makePathElements", ArrayList.class, File.class, ArrayList.class);
            } catch (NoSuchMethodException e) {
            }
            if (makePathElements == null) {
                try {
                    makePathElements = findMethod(dexPathList, "makePathElements", List.class, File.class, List.class);
                } catch (NoSuchMethodException e) {
                }
            }
            if (makePathElements == null) {
                try {
                    makePathElements = findMethod(dexPathList, "makePathElements", List.class, File.class, ArrayList.class);
                } catch (NoSuchMethodException e) {
                }
            }
            if (makePathElements == null) {
                try {
                    makePathElements = findMethod(dexPathList, "makePathElements", ArrayList.class, File.class, List.class);
                } catch (NoSuchMethodException e) {
                }
            }

            if (makePathElements == null) {
                try {
                    makePathElements = findMethod(dexPathList, "makePathElements", ArrayList.class, ArrayList.class);
                } catch (NoSuchMethodException e) {
                }
            }

            if (makePathElements == null) {
                try {
                    makePathElements = findMethod(dexPathList, "makePathElements", List.class, List.class);
                } catch (NoSuchMethodException e) {
                }
            }

            if (makePathElements == null) {
                try {
                    makePathElements = findMethod(dexPathList, "makePathElements", List.class, ArrayList.class);
                } catch (NoSuchMethodException e) {
                }
            }

            if (makePathElements == null) {
                try {
                    makePathElements = findMethod(dexPathList, "makePathElements", ArrayList.class, List.class);
                } catch (NoSuchMethodException e) {
                }
            }

            if (makePathElements == null) {
                try {
                    makePathElements = findMethod(dexPathList, "makePathElements", List.class);
                } catch (NoSuchMethodException e) {
                }
            }


            // If the chosen overload's return type differs by name from the type of
            // nativeLibraryPathElements, the one-argument List overload is tried instead. It is
            // used only when its return type matches; lookup failures here are printed in debug
            // mode and fall through to the normal call below.
            if (makePathElements != null) {
                try {
                    Field field2 = findField(dexPathList, "nativeLibraryPathElements");

                    // use the single-argument variant when only its return type matches the field
                    if (field2 != null) {
                        if (!field2.getType().getName().equals(makePathElements.getReturnType().getName())) {
                            Method makePathElement2 = findMethod(dexPathList, "makePathElements", List.class);
                            if (makePathElement2 != null) {
                                if (field2.getType().getName().equals(makePathElement2.getReturnType().getName())) {
                                    return (Object[]) makePathElement2.invoke(dexPathList, files);
                                }
                            }
                        }
                    }
                } catch (NoSuchFieldException e) {
                    if (MegUtils.isDebug()) {
                        e.printStackTrace();
                    }
                } catch (NoSuchMethodException e) {
                    if (MegUtils.isDebug()) {
                        e.printStackTrace();
                    }
                }

            }

            // Thrown when none of the probed signatures exists; PathElementsInjector.inject
            // catches it, so only the path-element step is skipped.
            if (makePathElements == null) {
                throw new NoSuchMethodException("no such method makeDexElements!");
            }
            // Arguments follow the parameter count: 1 passes only files, 2 passes files and the
            // exception list, and 3 also passes optimizedDirectory between them.
            int paramCount = makePathElements.getParameterTypes().length;
            if (paramCount == 1) {
                return (Object[]) makePathElements.invoke(dexPathList, files);
            } else if (paramCount == 2) {
                return (Object[]) makePathElements.invoke(dexPathList, files, suppressedExceptions);
            }
            return (Object[]) makePathElements.invoke(dexPathList, files, optimizedDirectory, suppressedExceptions);
        }


        /**
         * Probes makeDexElements with the four List/ArrayList mixes of (files, directory,
         * exceptions), then makePathElements with the same four, and takes the first that exists.
         * Every candidate takes three arguments, so the call always passes files,
         * optimizedDirectory and suppressedExceptions.
         */
        private static Object[] invokeMakeDexElements(Object dexPathList, ArrayList<File> files, File optimizedDirectory, ArrayList<IOException> suppressedExceptions)
                throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

            Method makeDexElements = null;
            try {
                makeDexElements = findMethod(dexPathList, "makeDexElements", ArrayList.class, File.class, ArrayList.class);
            } catch (NoSuchMethodException e) {
            }

            if (makeDexElements == null) {
                try {
                    makeDexElements = findMethod(dexPathList, "makeDexElements", List.class, File.class, List.class);
                } catch (NoSuchMethodException e) {
                }
            }

            if (makeDexElements == null) {
                try {
                    makeDexElements = findMethod(dexPathList, "makeDexElements", List.class, File.class, ArrayList.class);
                } catch (NoSuchMethodException e) {
                }
            }

            if (makeDexElements == null) {
                try {
                    makeDexElements = findMethod(dexPathList, "makeDexElements", ArrayList.class, File.class, List.class);
                } catch (NoSuchMethodException e) {
                }
            }

            if (makeDexElements == null) {
                try {
                    makeDexElements = findMethod(dexPathList, "makePathElements", ArrayList.class, File.class, ArrayList.class);
                } catch (NoSuchMethodException e) {
                }

            }
            if (makeDexElements == null) {
                try {
                    makeDexElements = findMethod(dexPathList, "makePathElements", List.class, File.class, List.class);
                } catch (NoSuchMethodException e) {
                }

            }
            if (makeDexElements == null) {
                try {
                    makeDexElements = findMethod(dexPathList, "makePathElements", List.class, File.class, ArrayList.class);
                } catch (NoSuchMethodException e) {
                }

            }
            if (makeDexElements == null) {
                try {
                    makeDexElements = findMethod(dexPathList, "makePathElements", ArrayList.class, File.class, List.class);
                } catch (NoSuchMethodException e) {
                }

            }

            if (makeDexElements == null) {
                throw new NoSuchMethodException("no such method makeDexElements!");
            }
            return (Object[]) makeDexElements.invoke(dexPathList, files, optimizedDirectory, suppressedExceptions);
        }

    }

    /**
     * The message is the throwable's localized message, or null when ex is null; success is stored
     * as given and not derived from ex.
     */
    public static InjectResult createResult(boolean success, Throwable ex) {
        InjectResult result = new InjectResult();
        result.success = success;
        if (ex != null) {
            result.message = ex.getLocalizedMessage();
        } else {
            result.message = null;
        }
        return result;
    }

    /**
     * Adds apk to baseClassLoader and reports the outcome. At SDK 14 and up the base loader's path
     * list is extended in place. Below 14 a DexClassLoader is built for the apk and merged by
     * injectWithSelector, which first loads checkClass through it, so checkClass is used only on
     * that branch.
     */
    public static InjectResult inject(ClassLoader baseClassLoader, File apk, File optimizedDirectory, File extractedLibsDirectory, String checkClass) {

        InjectResult result = null;

        // A null apk fails early, before any loader state is touched, with the RuntimeException's
        // message.
        if (apk == null) {
            result = createResult(false, new RuntimeException("Apk source file is null!"));
            return result;
        }

        List<File> additionalClassPathEntries = new ArrayList<File>();
        additionalClassPathEntries.add(apk);

        try {
            if (Build.VERSION.SDK_INT >= 19) {
                PathElementsInjector.inject(baseClassLoader, additionalClassPathEntries, optimizedDirectory, extractedLibsDirectory);
            } else if (Build.VERSION.SDK_INT >= 14) {
                PathListInjector.inject(baseClassLoader, additionalClassPathEntries, optimizedDirectory, extractedLibsDirectory);
            } else {
                // This branch dereferences optimizedDirectory and extractedLibsDirectory, so both
                // must be non-null here; a NullPointerException is not among the exceptions caught
                // below.
                DexClassLoader childClassLoader = new DexClassLoader(apk.getAbsolutePath(), optimizedDirectory.getAbsolutePath(), extractedLibsDirectory.getAbsolutePath(), baseClassLoader);
                return injectWithSelector(baseClassLoader, childClassLoader, checkClass);

            }

        } catch (IllegalArgumentException e) {
            // Each caught reflection failure becomes a failed result carrying its message. Changes
            // made before the failure, such as dex elements already appended, stay in place.
            result = createResult(false, e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            result = createResult(false, e);
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            result = createResult(false, e);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            result = createResult(false, e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            result = createResult(false, e);
            e.printStackTrace();
        }
        // result is still null only when no exception was caught, which marks success.
        if (result == null) {
            result = createResult(true, null);
        }
        return result;
    }

    /**
     * Takes a plugin loader's entries back out of the base loader, the reverse of
     * injectWithSelector. Whether BaseDexClassLoader can be loaded picks the path-list branch or
     * the older field-by-field branch.
     */
    public static InjectResult injectDexPaths(ClassLoader baseClassLoader, ClassLoader pluginClassLoader) {
        boolean result = true;
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
        } catch (ClassNotFoundException e) {
            result = false;
        }
        if (result) {
            return ejectAboveEqualApiLevel14(baseClassLoader, pluginClassLoader);
        } else {
            return ejectBelowApiLevel14(baseClassLoader, pluginClassLoader);
        }
    }

    /**
     * Undo for loaders without BaseDexClassLoader. The casts run before the try, so a loader of
     * another type makes this method throw ClassCastException instead of returning a failed
     * result.
     */
    private static InjectResult ejectBelowApiLevel14(ClassLoader baseClassLoader, ClassLoader pluginClassLoader) {

        PathClassLoader nowClassLoader = (PathClassLoader) baseClassLoader;
        DexClassLoader oldClassLoader = (DexClassLoader) pluginClassLoader;

        InjectResult result = null;

        try {

            Object combined = getFieldValue(nowClassLoader, PathClassLoader.class, "mPaths");
            // The plugin's raw dex path is removed from mPaths wherever it equals an entry. The
            // file, zip and dex arrays below use mergeElements instead, which removes at most one
            // base entry per plugin entry.
            combined = removeElement(combined, getFieldValue(oldClassLoader, DexClassLoader.class, "mRawDexPath"));
            setFieldValue(nowClassLoader, PathClassLoader.class, "mPaths", combined);

            combined = getFieldValue(nowClassLoader, PathClassLoader.class, "mFiles");
            combined = mergeElements(combined, getFieldValue(oldClassLoader, DexClassLoader.class, "mFiles"));
            setFieldValue(nowClassLoader, PathClassLoader.class, "mFiles", combined);

            combined = getFieldValue(nowClassLoader, PathClassLoader.class, "mZips");
            combined = mergeElements(combined, getFieldValue(oldClassLoader, DexClassLoader.class, "mZips"));
            setFieldValue(nowClassLoader, PathClassLoader.class, "mZips", combined);

            combined = getFieldValue(nowClassLoader, PathClassLoader.class, "mDexs");
            combined = mergeElements(combined, getFieldValue(oldClassLoader, DexClassLoader.class, "mDexs"));
            setFieldValue(nowClassLoader, PathClassLoader.class, "mDexs", combined);


            // Where the base loader keeps a libraryPathElements list, each plugin library path is
            // removed from it, and each remove drops only the first equal string. On any failure,
            // such as a missing field, the mLibPaths array is rewritten instead.
            try {

                ArrayList<String> combinedList = (ArrayList<String>) getFieldValue(nowClassLoader, PathClassLoader.class, "libraryPathElements");


                combined = getFieldValue(oldClassLoader, DexClassLoader.class, "mLibPaths");
                for (String extArg : (String[]) combined) {
                    combinedList.remove(extArg);
                }

            } catch (Exception e) {
                combined = getFieldValue(nowClassLoader, PathClassLoader.class, "mLibPaths");
                combined = mergeElements(combined, getFieldValue(oldClassLoader, DexClassLoader.class, "mLibPaths"));
                setFieldValue(nowClassLoader, PathClassLoader.class, "mLibPaths", combined);
            }


        } catch (NoSuchFieldException e) {
            result = createResult(false, e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            result = createResult(false, e);
            e.printStackTrace();
        } catch (Exception e) {
            result = createResult(false, e);
            e.printStackTrace();
        }

        if (result == null) {
            result = createResult(true, null);
        }

        return result;
    }

    /**
     * Path-list undo: the plugin's dex elements and native directories are subtracted from the
     * base path list with mergeElements and written back. Matching uses equals; concatArrays
     * copies element references, so entries added by injectAboveEqualApiLevel14 are the same
     * objects as in the plugin's list. The casts run outside the try, like the other undo.
     */
    private static InjectResult ejectAboveEqualApiLevel14(ClassLoader baseClassLoader, ClassLoader pluginClassLoader) {
        PathClassLoader nowClassLoader = (PathClassLoader) baseClassLoader;
        DexClassLoader oldClassLoader = (DexClassLoader) pluginClassLoader;

        InjectResult result = null;
        try {
            Object array = mergeElements(getDexElements(getPathList(nowClassLoader)), getDexElements(getPathList(oldClassLoader)));
            Object dexPathList = getPathList(nowClassLoader);
            setFieldValue(dexPathList, dexPathList.getClass(), "dexElements", array);


            // The base list is read again after the dex write, so this subtraction sees the path
            // list as it now stands.
            array = mergeElements(getNativeLibraryDirectories(getPathList(nowClassLoader)), getNativeLibraryDirectories(getPathList(oldClassLoader)));
            setFieldValue(dexPathList, dexPathList.getClass(), "nativeLibraryDirectories", array);
        } catch (IllegalArgumentException e) {
            result = createResult(false, e);
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            result = createResult(false, e);
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            result = createResult(false, e);
            e.printStackTrace();

        } catch (ClassNotFoundException e) {
            result = createResult(false, e);
            e.printStackTrace();

        }

        if (result == null) {
            result = createResult(true, null);
        }

        return result;

    }


    /**
     * Merges a plugin DexClassLoader into the base PathClassLoader by placing the plugin's dex
     * elements and native library directories after the base ones, so base classes are found first
     * on a name clash. A failed result is also passed to LogUtils.log.
     */
    private static InjectResult injectAboveEqualApiLevel14(ClassLoader baseClassLoader, ClassLoader pluginClassLoader) {

        PathClassLoader nowClassLoader = (PathClassLoader) baseClassLoader;
        DexClassLoader newClassLoader = (DexClassLoader) pluginClassLoader;
        InjectResult result = null;
        try {
            // concatArrays builds a new array, and it replaces the field in one set, so the old
            // array object itself is not changed.
            Object array = concatArrays(getDexElements(getPathList(nowClassLoader)), getDexElements(getPathList(newClassLoader)));
            Object dexPathList = getPathList(nowClassLoader);
            setFieldValue(dexPathList, dexPathList.getClass(), "dexElements", array);


            array = concatArrays(getNativeLibraryDirectories(getPathList(nowClassLoader)), getNativeLibraryDirectories(getPathList(newClassLoader)));
            setFieldValue(dexPathList, dexPathList.getClass(), "nativeLibraryDirectories", array);
        } catch (IllegalArgumentException e) {
            result = createResult(false, e);
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            result = createResult(false, e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            result = createResult(false, e);
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            result = createResult(false, e);
            e.printStackTrace();
        }

        if (result == null) {
            result = createResult(true, null);
        }
        if (!result.success) {
            LogUtils.log("MegLocalLogTracker", "injectAboveEqualApiLevel14 result:" + result.message);
        }

        return result;
    }

    /**
     * Chooses the merge strategy by whether BaseDexClassLoader can be loaded; checkClass is passed
     * only to the older branch.
     */
    public static InjectResult injectWithSelector(ClassLoader baseClassLoader, ClassLoader pluginClassLoader, String checkClass) {
        boolean result = true;
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
        } catch (ClassNotFoundException e) {
            result = false;
            LogUtils.log("MegLocalLogTracker", " ClassLoaderInjectHelper inject BaseDexClassLoader forName Exception.");
        }
        if (result) {
            return injectAboveEqualApiLevel14(baseClassLoader, pluginClassLoader);
        }
        return injectBelowApiLevel14(baseClassLoader, pluginClassLoader, checkClass);
    }

    /**
     * Merge for loaders without BaseDexClassLoader. checkClass is loaded through the plugin loader
     * before any field changes; if that throws an exception, nothing is merged and a failed result
     * is returned. The casts run before the try, as in the undo methods.
     */
    private static InjectResult injectBelowApiLevel14(ClassLoader baseClassLoader, ClassLoader pluginClassLoader, String checkClass) {

        PathClassLoader nowClassLoader = (PathClassLoader) baseClassLoader;
        DexClassLoader newClassLoader = (DexClassLoader) pluginClassLoader;

        InjectResult result = null;

        try {
            newClassLoader.loadClass(checkClass);

            Object combined = getFieldValue(nowClassLoader, PathClassLoader.class, "mPaths");
            // mPaths gets the plugin's raw dex path as one extra element, while the file, zip and
            // dex arrays are concatenated whole; for example, 2 base entries plus 1 plugin entry
            // give a 3-slot array.
            combined = appendElement(combined, getFieldValue(newClassLoader, DexClassLoader.class, "mRawDexPath"));
            setFieldValue(nowClassLoader, PathClassLoader.class, "mPaths", combined);

            combined = getFieldValue(nowClassLoader, PathClassLoader.class, "mFiles");
            combined = concatArrays(combined, getFieldValue(newClassLoader, DexClassLoader.class, "mFiles"));
            setFieldValue(nowClassLoader, PathClassLoader.class, "mFiles", combined);

            combined = getFieldValue(nowClassLoader, PathClassLoader.class, "mZips");
            combined = concatArrays(combined, getFieldValue(newClassLoader, DexClassLoader.class, "mZips"));
            setFieldValue(nowClassLoader, PathClassLoader.class, "mZips", combined);

            combined = getFieldValue(nowClassLoader, PathClassLoader.class, "mDexs");
            combined = concatArrays(combined, getFieldValue(newClassLoader, DexClassLoader.class, "mDexs"));
            setFieldValue(nowClassLoader, PathClassLoader.class, "mDexs", combined);


            // Library paths go into libraryPathElements when that list exists; otherwise the
            // exception leads to concatenating the mLibPaths arrays instead.
            try {

                ArrayList<String> combinedList = (ArrayList<String>) getFieldValue(nowClassLoader, PathClassLoader.class, "libraryPathElements");


                combined = getFieldValue(newClassLoader, DexClassLoader.class, "mLibPaths");
                for (String extArg : (String[]) combined) {
                    combinedList.add(extArg);
                }

            } catch (Exception e) {
                combined = getFieldValue(nowClassLoader, PathClassLoader.class, "mLibPaths");
                combined = concatArrays(combined, getFieldValue(newClassLoader, DexClassLoader.class, "mLibPaths"));
                setFieldValue(nowClassLoader, PathClassLoader.class, "mLibPaths", combined);
            }


        } catch (NoSuchFieldException e) {
            result = createResult(false, e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            result = createResult(false, e);
            e.printStackTrace();
        } catch (Exception e) {
            result = createResult(false, e);
            e.printStackTrace();
        }

        if (result == null) {
            result = createResult(true, null);
        }
        if (!result.success) {
            LogUtils.log("MegLocalLogTracker", "injectBelowApiLevel14 result:" + result.message);
        }

        return result;
    }

    /**
     * pathList is read as declared on BaseDexClassLoader, so any subclass instance works even
     * though getFieldValue does not walk superclasses.
     */
    private static Object getPathList(Object loader) throws IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException, ClassNotFoundException {
        return getFieldValue(loader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }

    /**
     * The path list's runtime class is used, so dexElements must be declared directly on it, not
     * inherited.
     */
    private static Object getDexElements(Object pathList) throws IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException {
        return getFieldValue(pathList, pathList.getClass(), "dexElements");
    }

    /**
     * Same lookup rule as getDexElements: the field must be declared on the path list's own
     * runtime class.
     */
    private static Object getNativeLibraryDirectories(Object pathList) throws IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException {
        return getFieldValue(pathList, pathList.getClass(), "nativeLibraryDirectories");
    }


    /**
     * Uses getDeclaredField on the given class only, so clazz must be the class that declares
     * fieldName; setAccessible lets private fields be read.
     */
    private static Object getFieldValue(Object instance, Class<?> clazz, String fieldName)
            throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        final Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * Same lookup rule as getFieldValue; the value must be assignable to the field's type or
     * Field.set throws IllegalArgumentException.
     */
    private static void setFieldValue(Object instance, Class<?> clazz, String fieldName,
                                      Object value) throws NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        final Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(instance, value);
    }

    /**
     * Returns a new array of dex's component type holding all of dex followed by all of ext;
     * neither input is modified. With lengths 2 and 3, indexes 0 to 1 come from dex and 2 to 4
     * from ext. Array.set throws IllegalArgumentException if an ext element does not fit dex's
     * component type.
     */
    private static Object concatArrays(Object dex, Object ext) {
        Class<?> localClass = dex.getClass().getComponentType();
        int i = Array.getLength(dex);
        int j = i + Array.getLength(ext);
        Object result = Array.newInstance(localClass, j);
        for (int k = 0; k < j; ++k) {
            if (k < i) {
                Array.set(result, k, Array.get(dex, k));
            } else {
                Array.set(result, k, Array.get(ext, k - i));
            }
        }
        return result;
    }

    /**
     * Like concatArrays, but with ext as the single extra last element: a length-2 dex gives a
     * length-3 result with ext at index 2.
     */
    private static Object appendElement(Object dex, Object ext) {
        Class<?> localClass = dex.getClass().getComponentType();
        int i = Array.getLength(dex);
        int j = i + 1;
        Object result = Array.newInstance(localClass, j);
        for (int k = 0; k < j; ++k) {
            if (k < i) {
                Array.set(result, k, Array.get(dex, k));
            } else {
                Array.set(result, k, ext);
            }
        }
        return result;
    }

    /**
     * Copies dex without every element equal to ext, keeping order. equals is called on each dex
     * element, so dex must not contain null.
     */
    private static Object removeElement(Object dex, Object ext) {
        Class<?> localClass = dex.getClass().getComponentType();
        int i = Array.getLength(dex);
        List<Object> combined = new ArrayList<Object>();

        for (int k = 0; k < i; ++k) {
            Object dexPart = Array.get(dex, k);
            boolean isSame = dexPart.equals(ext);
            if (!isSame) {
                combined.add(dexPart);
            }
        }
        int j = combined.size();
        Object result = Array.newInstance(localClass, j);
        for (int k = 0; k < j; ++k) {
            Array.set(result, k, combined.get(k));
        }
        return result;
    }

    /**
     * Subtracts ext from dex as a multiset: each ext item cancels at most one equal dex item,
     * because a matched ext slot is set to null and then skipped. For dex [a, b, a] and ext [a],
     * the first a is dropped and the result is [b, a]. Kept items stay in order, and the result
     * has dex's component type.
     */
    private static Object mergeElements(Object dex, Object ext) {
        Class<?> localClass = dex.getClass().getComponentType();
        int iDex = Array.getLength(dex);
        int iExt = Array.getLength(ext);

        List<Object> listExt = new ArrayList<Object>();
        for (int k = 0; k < iExt; ++k) {
            listExt.add(Array.get(ext, k));
        }

        List<Object> combined = new ArrayList<Object>();

        // keep elements of dex that have no remaining equal counterpart in ext
        for (int k = 0; k < iDex; ++k) {
            Object dexIndexItem = Array.get(dex, k);
            boolean isSame = false;
            for (int extCount = 0; extCount < iExt; ++extCount) {
                Object extItem = listExt.get(extCount);
                if (extItem != null) {
                    isSame = dexIndexItem.equals(extItem);
                    if (isSame) {
                        listExt.set(extCount, null);
                        break;
                    }
                }
            }
            if (!isSame) {
                combined.add(dexIndexItem);
            }
        }

        int j = combined.size();
        Object result = Array.newInstance(localClass, j);
        for (int k = 0; k < j; ++k) {
            Array.set(result, k, combined.get(k));
        }
        return result;
    }

    /**
     * Searches the runtime class, then each superclass, for a declared field and makes it
     * accessible, so inherited private fields are found. NoSuchFieldException is thrown only after
     * Object has also been checked.
     */
    private static Field findField(Object instance, String name) throws NoSuchFieldException {
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);

                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException e) {
            }
        }

        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }

    /**
     * Same walk as findField for a method with exactly these parameter types. getDeclaredMethod
     * matches declared types exactly, not by assignability, which is why callers probe List and
     * ArrayList separately.
     */
    private static Method findMethod(Object instance, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Method method = clazz.getDeclaredMethod(name, parameterTypes);

                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }

                return method;
            } catch (NoSuchMethodException e) {
            }
        }

        throw new NoSuchMethodException("Method " + name + " with parameters " + Arrays.asList(parameterTypes) + " not found in " + instance.getClass());
    }

    /**
     * Appends array to a field that holds either a List or an array. A List is changed in place
     * and null entries are skipped. For an array, a new array of the field's component type is
     * built with the originals first and every entry of array after them, nulls included, and then
     * stored back.
     */
    private static void appendToField(Object instance, String fieldName, Object[] array) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field field = findField(instance, fieldName);

        if (field.getType() == List.class || field.getType() == ArrayList.class) {
            List elements = (List) field.get(instance);

            // The lock is this helper class, so it orders appends made through this class but not
            // other code that uses the same list.
            synchronized (ClassLoaderInjectHelper.class) {
                for (Object e : array) {
                    if (e != null) {
                        elements.add(e);
                    }
                }
            }

        } else {
            Object[] original = (Object[]) field.get(instance);
            // For example, 4 original elements plus 1 new one give a 5-slot array with the new
            // element at index 4.
            Object[] combined = (Object[]) Array.newInstance(original.getClass().getComponentType(), original.length + array.length);

            System.arraycopy(original, 0, combined, 0, original.length);
            System.arraycopy(array, 0, combined, original.length, array.length);

            field.set(instance, combined);
        }
    }

}
