package com.baidu.hi.search.entity.json;

import com.baidu.hi.BaseEntity;

/**
 * 服务器中关于公众号搜索结果的JSON数据
 *
 */

public class PublicAccountSearchJsonEntity extends BaseEntity {
    // 预留

}
