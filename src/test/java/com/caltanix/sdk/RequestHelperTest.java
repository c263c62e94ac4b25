/*
 * Tests RequestHelper.requestUrl against a local JDK HttpServer that returns fixed JSON by path,
 * and against the stub publisher server, which checks request signatures. Each call first
 * reinitializes the context constants with game id 1001 and a given game key. It then pumps the
 * looper until the listener reports either success data or a CGError. The tests cover the mapping
 * of status and error answers, a refused connection, signature checking and the language
 * parameter.
 */
package com.caltanix.sdk;

import static org.junit.Assert.*;

import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.stubserver.PublisherServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

/** RequestHelper against fixed answers by path, and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {
    /**
     * "/ok" is a status-1 success and "/error" a status-0 failure with code and message. "/ip"
     * uses error 9, which the test expects to map to IpStateLocked, and "/nostatus" lacks the
     * status field altogether.
     */
    private static final Map<String, String> ANSWERS = Map.of("/ok", "{\"status\":1,\"data\":{}}",
            "/error", "{\"status\":0,\"error\":4,\"data\":{\"msg\":\"no such user\"}}",
            "/ip", "{\"status\":0,\"error\":9,\"data\":{\"msg\":\"x\"}}", "/nostatus", "{\"data\":{}}");
    /**
     * The field is written on the HttpServer's handler thread and read on the test thread, hence
     * volatile.
     */
    private static volatile String lastBody;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back into base after
        // start.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            lastBody = new String(ex.getRequestBody().readAllBytes());
            byte[] out = ANSWERS.get(ex.getRequestURI().getPath()).getBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static Object call(String url, String gameKey) {
        ContextConstantUtils.initialize(TestSupport.launch(), "1001", gameKey);
        // A one-element array lets the anonymous listener hand its result back to the enclosing
        // method.
        Object[] got = new Object[1];
        RequestHelper.requestUrl(new HashMap<>(), url, new RequestHelper.OnRequestListener() {
            public void onSuccess(JSONObject data) {
                got[0] = data;
            }

            public void onError(CGError error) {
                got[0] = error;
            }
        });
        assertTrue(TestSupport.idleUntil(() -> got[0] != null));
        return got[0];
    }

    @Test
    public void errorAnswersAndTransportFailure() throws Exception {
        // A status-0 answer becomes a CGError that carries the server's error code and its
        // data.msg text.
        CGError error = (CGError) call(base + "/error", "k");
        assertEquals("4 no such user", error.getErrCode() + " " + error.getErrMsg());
        assertSame(CGError.IpStateLocked, call(base + "/ip", "k"));
        assertSame(CGError.FailedToParseAccountResponse, call(base + "/nostatus", "k"));
        int closedPort;
        // A port is bound and then released, so a later connection to it finds no listener and the
        // call should end in FailedToConnectToAccountServer.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertSame(CGError.FailedToConnectToAccountServer, call("http://127.0.0.1:" + closedPort + "/ok", "k"));
    }

    @Test
    public void signatureWithTheGameKeyIsAcceptedAndAnyOtherRefused() {
        // A second stub server on a free port serves the config. For game id 1001 it accepts only
        // the signature made with "sandbox-key-1001" and answers any other key with
        // ERROR_BAD_SIGNATURE.
        String config = "http://127.0.0.1:" + PublisherServer.start(0, "stubs/server-data.json").port() + "/config";
        assertTrue(call(config, "sandbox-key-1001") instanceof JSONObject);
        assertEquals(PublisherServer.ERROR_BAD_SIGNATURE, ((CGError) call(config, "sandbox-key-1002")).getErrCode());
    }

    @Test
    public void gameLanguageSetsRequestLanguage() {
        CGSdkWrapper.setGameLanguage(SystemUtil.CGLanguage.ChineseSimplified.ordinal());
        call(base + "/ok", "k");
        // Surrounding the body with "&" lets one contains check match the l parameter whether it
        // comes first, in the middle or last.
        assertTrue(lastBody, ("&" + lastBody + "&").contains("&l=zh-cn&"));
    }
}
