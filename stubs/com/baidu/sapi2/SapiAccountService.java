// Stand-in for com.baidu.sapi2.SapiAccountService, the maker's sign-in SDK: account requests, answered from the session that SapiAccountManager holds (a bduss that isn't the session's is expired). No tokens for other services can be had here.
package com.baidu.sapi2;

import com.baidu.sapi2.callback.FillUsernameCallback;
import com.baidu.sapi2.callback.GetTplStokenCallback;
import com.baidu.sapi2.callback.GetUserInfoCallback;
import com.baidu.sapi2.result.FillUsernameResult;
import com.baidu.sapi2.result.GetTplStokenResult;
import com.baidu.sapi2.result.GetUserInfoResult;
import com.baidu.sapi2.result.SapiResult;

import java.util.List;

/**
 * Each request runs synchronously on the calling thread: onStart, then exactly one outcome
 * callback, then onFinish, before the method returns; a bduss counts only when it equals the
 * current session's, so a null bduss or no session is answered as expired.
 */
public class SapiAccountService {
    private final SapiAccountManager manager;

    SapiAccountService(SapiAccountManager manager) {
        this.manager = manager;
    }

    private SapiAccount sessionOf(String bduss) {
        SapiAccount session = manager.getSession();
        return session != null && bduss != null && bduss.equals(session.bduss) ? session : null;
    }

    public void getUserInfo(GetUserInfoCallback callback, String bduss) {
        callback.onStart();
        SapiAccount session = sessionOf(bduss);
        GetUserInfoResult result = new GetUserInfoResult();
        if (session == null) {
            result.setResultCode(SapiResult.ERROR_CODE_BDUSS_EXPIRED);
            result.setResultMsg("bduss expired");
            callback.onBdussExpired(result);
        } else {
            result.setResultCode(SapiResult.RESULT_CODE_SUCCESS);
            result.uid = session.uid;
            result.username = session.username;
            result.displayname = session.displayname;
            callback.onSuccess(result);
        }
        callback.onFinish();
    }

    public void getTplStoken(GetTplStokenCallback callback, String bduss, List<String> targetTplList) {
        callback.onStart();
        GetTplStokenResult result = new GetTplStokenResult();
        result.setResultCode(SapiResult.ERROR_CODE_NO_SERVICE);
        result.setResultMsg("no sign-in service");
        callback.onFailure(result);
        callback.onFinish();
    }

    public void fillUsername(FillUsernameCallback callback, String bduss, String username) {
        callback.onStart();
        SapiAccount session = sessionOf(bduss);
        FillUsernameResult result = new FillUsernameResult();
        if (session == null) {
            result.setResultCode(SapiResult.ERROR_CODE_BDUSS_EXPIRED);
            result.setResultMsg("bduss expired");
            callback.onBdussExpired(result);
        } else if (session.username != null && !session.username.isEmpty()) {
            result.setResultCode(FillUsernameResult.RESULT_CODE_HAVE_USERNAME);
            result.setResultMsg("username already set");
            callback.onUserHaveUsername(result);
        } else if (username == null || username.trim().isEmpty()) {
            result.setResultCode(FillUsernameResult.RESULT_CODE_EMPTY_USERNAME);
            result.setResultMsg("username empty");
            callback.onFailure(result);
        } else {
            session.username = username;
            result.setResultCode(SapiResult.RESULT_CODE_SUCCESS);
            result.setResultMsg("ok");
            callback.onSuccess(result);
        }
        callback.onFinish();
    }
}
