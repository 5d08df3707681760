/*
 * Sends ThirdLoginRequest through RequestExecutor and SignatureManager to an AuthServerStandIn
 * that checks signatures against a set key. With a config built from the server's key, the reply
 * is parsed and the server holds the new session. With another key, the reply carries the
 * forbidden code and message instead of throwing. With the server stopped, execute throws
 * AuthException with code -1.
 */
package com.baidu.eap.lib.network;

import android.app.Application;

import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.IEAPSessionManager;
import com.baidu.eap.lib.requests.ThirdLoginRequest;
import com.baidu.eap.server.AuthServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Requests as the library sends them: a signed third-party login, its reply parsed, and the
 * failures that come back as AuthException codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestExecutorTest {

    private AuthServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new AuthServerStandIn().start();
        // The server accepts only signatures made with this key. config passes either it or
        // another key as the client's secret key.
        server.setSignKey("sign-key-of-this-test");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the base URL and the secret key vary between tests.
     */
    private EapConfig config(String baseUrl, String signKey) {
        return new EapConfig.Builder(RuntimeEnvironment.getApplication())
                .setBaseUrl(baseUrl)
                .setSecretKey(signKey)
                .setCompanyId("company 1")
                .build();
    }

    /**
     * Builds a fresh executor per call. T is inferred from the assignment, for example
     * ThirdLoginRequest.Response.
     */
    private <T extends Response> T execute(EapConfig config, ApiRequest request) throws AuthException {
        return new RequestExecutor(config, new SignatureManager(config)).execute(request);
    }

    @Test
    public void signedThirdPartyLoginIsAcceptedAndParsed() throws Exception {
        EapConfig config = config(server.getBaseUrl(), "sign-key-of-this-test");
        // The ticket holds +, / and =, which URL encoding changes unless they are escaped. A tid
        // equal to it shows the ticket round-tripped unchanged.
        ThirdLoginRequest.Response response = execute(config,
                new ThirdLoginRequest(config, IEAPSessionManager.ThirdPartyTokenType.BDUSS, "ticket+/="));

        assertTrue(response.isSuccess());
        assertTrue(response.account.startsWith("third_"));
        assertEquals("ticket+/=", response.tid);
        assertTrue(server.hasSession(response.token));
        assertTrue(server.getPaths().get(0).endsWith("/eap-cas-third/third/sdk/login"));
    }

    @Test
    public void aWrongSignKeyIsRefused() throws Exception {
        EapConfig config = config(server.getBaseUrl(), "another-key");
        ThirdLoginRequest.Response response = execute(config,
                new ThirdLoginRequest(config, IEAPSessionManager.ThirdPartyTokenType.BDUSS, "ticket"));

        // A refused signature is an ordinary reply with isSuccess false, not an exception.
        assertFalse(response.isSuccess());
        assertEquals(AuthServerStandIn.CODE_FORBIDDEN, response.getCode());
        assertEquals("signature not accepted", response.getErrorMsg());
    }

    @Test
    public void noServerBecomesAnIoFailureCode() throws Exception {
        EapConfig config = config(server.getBaseUrl(), "sign-key-of-this-test");
        // Stopping the server leaves nothing answering at the base URL, so the call fails when it
        // tries to connect.
        server.stop();
        try {
            execute(config, new ThirdLoginRequest(config, IEAPSessionManager.ThirdPartyTokenType.BDUSS, "t"));
            fail("a call nobody answers must fail");
        } catch (AuthException e) {
            // A failed connection maps to code -1, and it does not ask for a logout.
            assertEquals(-1, e.getCode());
            assertFalse(e.shouldLogout());
        }
    }
}
