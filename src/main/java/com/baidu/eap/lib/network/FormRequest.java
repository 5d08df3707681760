package com.baidu.eap.lib.network;

import java.util.List;
import java.util.Map;

/**
 * A request that adds headers of its own.
 */
public interface FormRequest {

    void fillHeaders(Map<String, List<String>> headers);
}
