/*
 * Wraps an already parsed base response unchanged, adding no fields of its own.
 */
package com.baidu.hi.bean.response;

/**
 *
 * 通用返回
 *
 */
public class GenericResponse extends BaseResponse{

    public GenericResponse(BaseResponse response) {
        super(response);
    }
}
