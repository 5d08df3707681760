// Stand-in for the screen-cast SDK's digest-authentication holder
// (com.hpplay.hpcastsdk.utils.mirror): the realm, nonce, method and URI that a receiver's
// challenge gave.
package com.hpplay.hpcastsdk.utils.mirror;

public class ScreenAuthUtils {
    private String realm;
    private String nonce;
    private String method;
    private String uri;

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getRealm() {
        return realm;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
