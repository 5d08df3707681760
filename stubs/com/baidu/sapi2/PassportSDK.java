// Stand-in for com.baidu.sapi2.PassportSDK, the maker's sign-in SDK: its sign-in, sign-up and account-centre pages. There is no sign-in service here: sign-in and sign-up fail (no service) and the account centre finishes at once.
package com.baidu.sapi2;

import com.baidu.sapi2.callback.AccountCenterCallback;
import com.baidu.sapi2.dto.AccountCenterDTO;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.dto.WebRegDTO;
import com.baidu.sapi2.result.AccountCenterResult;
import com.baidu.sapi2.result.SapiResult;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

public class PassportSDK {
    private static final PassportSDK INSTANCE = new PassportSDK();

    public static PassportSDK getInstance() {
        return INSTANCE;
    }

    public void startLogin(WebAuthListener listener, WebLoginDTO dto) {
        fail(listener);
    }

    public void startRegister(WebAuthListener listener, WebRegDTO dto) {
        fail(listener);
    }

    private static void fail(WebAuthListener listener) {
        WebAuthResult result = new WebAuthResult();
        result.setResultCode(SapiResult.ERROR_CODE_NO_SERVICE);
        result.setResultMsg("no sign-in service");
        listener.onFailure(result);
    }

    public void loadAccountCenter(AccountCenterCallback callback, AccountCenterDTO dto) {
        callback.onFinish(new AccountCenterResult());
    }
}
