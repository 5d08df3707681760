package com.baidu.eap.lib.network;

/**
 * Marks a request whose query is signed with the config's sign key (parameter "sig").
 */
public interface SignedRequest {
}
