package com.baidu.megapp.pm;

import android.content.pm.Signature;

/**
 * The host's check of a plugin APK's signature before the plugin is installed: the installer
 * passes the signatures of the version installed now (null when none) first, then those of the
 * APK being installed; false refuses the install.
 */
public interface ISignatureVerify {

    boolean checkSignature(String packageName, boolean fromMainPackage, Signature[] apkSignatures,
                           Signature[] installedSignatures);
}
