package com.baidu.megapp.pm;

import android.content.pm.Signature;

/**
 * The host's check of a plugin APK's signature before the plugin is installed.
 */
public interface ISignatureVerify {

    boolean checkSignature(String packageName, boolean fromMainPackage, Signature[] apkSignatures,
                           Signature[] installedSignatures);
}
