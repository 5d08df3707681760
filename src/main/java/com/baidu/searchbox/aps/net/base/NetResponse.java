package com.baidu.searchbox.aps.net.base;

/**
 * A named value sent with a plugin server request.
 */
public class NetResponse<T> {

    private final String name;
    private final T value;

    public NetResponse(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
