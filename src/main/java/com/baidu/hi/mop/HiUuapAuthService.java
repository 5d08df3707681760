/*
 * Bound Android service that gives a calling app an encrypted ticket built from the signed-in
 * user's corporate email name and password. onBind returns the binder of an inner stub. When a
 * client asks the stub for a ticket, it finds the calling package from the binder caller's uid,
 * takes the MD5 of that package's first signing certificate, and compares the normalized hash with
 * a fixed whitelist. The ticket is built only when the package passes and the app is in its
 * login-ready status. It is encrypted through the native library loaded in the static block and
 * returned as Base64; in every other case the result is null.
 */
package com.baidu.hi.mop;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.baidu.bpit.uuap.aidl.HiAuthService;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.security.Base64Util;

/**
 * Uuap三方接口实现服务
 */
public class HiUuapAuthService extends Service {
    /**
     * 服务对象
     */
    private final HiAuthService service;

    /**
     * 包名签名对白名单
     */
    private static final String[] WHITE_LIST = {
            "97A0C439CB78DD05FD93A932275A0881",
            "98BE72C72BA1F79880B22DF4815E0096",
            "899496DC15228F3A22CFF8C40E6401AE",
            "CF7B566ABBF45C39802F9C426F1943EB",
            "C2B0B497D0389E6DE1505E7FD8F4D539"
    };

    static {
        // Loads the native library named securityutil once, when the class is first initialized
        // and before any ticket request; if it cannot be loaded, the class fails to initialize.
        System.loadLibrary("securityutil");
    }

    public HiUuapAuthService() {
        // One stub is created per service instance, and every bind hands out its binder, so all
        // clients bound to this instance talk to the same object.
        service = new IHiUuapServiceStubImpl();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return service.asBinder();
    }

    /**
     * 校验包名签名对是否合法
     *
     * @param packageName 包名签名对packageName字符串
     * @return 包名签名对是否合法
     */
    boolean performSignatureCheck(@Nullable String packageName) {
        // Any exception while reading the package's signature, such as getPackageInfo throwing for
        // a package that is not installed, is printed and leaves the result false, so errors count
        // as not whitelisted.
        boolean packageSignatureInWhiteList = false;
        try {
            packageSignatureInWhiteList = isPackageSignatureInWhiteList(
                    this,
                    packageName,
                    PackageSignatures.getPackageSign(this, packageName)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageSignatureInWhiteList;
    }

    /**
     * 将包名签名转换成标准形式
     *
     * @param packageSignature 包名签名对签名字符串
     * @return 转换后的包名签名对签名字符串
     */
    private String normalizePackageSignature(String packageSignature) {
        // Removes colons, dots and whitespace, then upper-cases the rest: "ab:cd ef" becomes
        // "ABCDEF". A null input is returned as null.
        String normalTargetSign = packageSignature;
        if (normalTargetSign != null) {
            normalTargetSign = normalTargetSign
                    .replaceAll(":", "")
                    .replaceAll("\\.", "")
                    .replaceAll("\\s", "")
                    .toUpperCase()
            ;
        }
        return normalTargetSign;
    }

    /**
     * 包名签名对是否在白名单内
     *
     * @param context          上下文
     * @param packageName      包名
     * @param packageSignature 包名签名字符串
     * @return 在白名单内为true
     */
    private boolean isPackageSignatureInWhiteList(
            Context context,
            String packageName,
            String packageSignature
    ) {
        // The match uses only the signature hash. A null hash gives false at once. Otherwise the
        // candidate and each whitelist entry are normalized the same way before comparing, and the
        // loop stops at the first equal pair.
        boolean inWhiteList = false;
        if (packageSignature != null) {
            for (String whiteItemSign : WHITE_LIST) {
                if (
                        TextUtils.equals(
                                normalizePackageSignature(packageSignature),
                                normalizePackageSignature(whiteItemSign)
                        )
                        ) {
                    inWhiteList = true;
                    break;
                }
            }
        }
        return inWhiteList;
    }

    /**
     * 实现类
     */
    class IHiUuapServiceStubImpl extends HiAuthService.HiAuthServiceStub {

        /**
         * 获取当前登录用户的企业邮箱加密鉴权信息
         *
         * @return
         * {
         *     敏感信息加密(
         *         用户登录邮箱用户名":"用户登录的邮箱密码)
         * }
         */
        @Override
        public String getNewHiCipherTicket() {
            // Stays null unless every gate passes in order: a resolvable caller package, a
            // whitelisted signature, the login-ready app status, a current user, and a non-empty
            // email and password.
            String ticket = null;
            // Must run inside the binder call, because the caller uid comes from
            // Binder.getCallingUid; when several packages share that uid, only the first one is
            // checked.
            String packageName = PackageSignatures.getCallingPackageName(HiUuapAuthService.this);
            if (packageName != null
                    && performSignatureCheck(packageName)
                    && HiApplication.getAppStatus2() == HiApplication.AppStatus.LOGIN_READLY
                    ) {
                UserAccount me = AccountUtil.getInstance().getNowUser();
                if (me != null) {
                    String emailAddr = me.getCorpEmail();
                    String emailPwd = me.getCorpEmailPwd();
                    if (!TextUtils.isEmpty(emailAddr) && !TextUtils.isEmpty(emailPwd)) {
                        // Keeps only the text before the first @ in the address and joins it to
                        // the password with a colon: local part u and password p give "u:p". An
                        // address without @ is used whole.
                        String moduleCipherTicket = emailAddr.split("@", 0)[0] + ":" + emailPwd;
                        // Uses the platform default charset, which is UTF-8 on Android.
                        byte[] moduleCipherTicketBytes = moduleCipherTicket.getBytes();
                        // Fixed 2000-byte output buffer; the same 2000 is passed as its capacity
                        // so the native side knows the limit.
                        byte[] encryptedTicketBytes = new byte[2000];
                        // The return value is taken as the number of encrypted bytes written, and
                        // exactly that many are copied out below.
                        int len = SecurityUtil.commonAesEncrypt(
                                moduleCipherTicketBytes,
                                moduleCipherTicketBytes.length,
                                encryptedTicketBytes,
                                2000
                        );
                        byte[] encryptedTicketBytesReal = new byte[len];
                        System.arraycopy(encryptedTicketBytes, 0, encryptedTicketBytesReal, 0, len);
                        // Base64 text of just the written bytes is the ticket returned to the
                        // caller.
                        ticket = Base64Util.encode(encryptedTicketBytesReal);
                    }
                }
            }
            return ticket;
        }

    }

}
