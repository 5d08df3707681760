/*
 * Declares two source-retention annotation types, ErrorCode and MethodName, that list no values
 * and are discarded by the compiler; ErrorCode marks the result code in LcvBridge's plugin
 * callback.
 */
package com.baidu.hi.lcv;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LcvConstant {

    //error_code
    @Retention(RetentionPolicy.SOURCE)
    @interface ErrorCode {
    }

    //method_name
    @Retention(RetentionPolicy.SOURCE)
    @interface MethodName {
    }
}
