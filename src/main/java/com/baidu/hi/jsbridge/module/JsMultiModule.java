/*
 * Joins the names from getMultiModule with dots into the module name and skips null or empty
 * entries. A null array, or one whose names are all empty, gives the empty string.
 */
package com.baidu.hi.jsbridge.module;

/**
 * A module placed under several levels of names, e.g. {"appnative", "toast"} for
 * protocol.appnative.toast.
 */
public abstract class JsMultiModule extends JsModule {
    @Override
    public final String getModuleName() {
        String[] names = getMultiModule();
        StringBuilder builder = new StringBuilder();
        if (names != null) {
            for (String name : names) {
                // Skipping empty entries turns {"a", "", "b"} into "a.b" rather than "a..b".
                if (name == null || name.length() == 0) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('.');
                }
                builder.append(name);
            }
        }
        return builder.toString();
    }

    public abstract String[] getMultiModule();
}
