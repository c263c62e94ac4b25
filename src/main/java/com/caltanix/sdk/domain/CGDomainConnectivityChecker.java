/*
 * Picks the host by module: the passport client endpoint for the account module and the config
 * endpoint for any other. It tests the host with a plain TCP connect instead of an HTTP request.
 * All checks share one single-thread executor, so they run in order, one at a time, and the caller
 * never blocks.
 */
package com.caltanix.sdk.domain;

import android.net.Uri;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * After a failed request, checks in the background whether the module's server host answers at
 * all, and logs the outcome.
 */
public class CGDomainConnectivityChecker {
    private static final String LOG_TAG = "CGDomainConnectivityChecker";
    private static final int TIMEOUT_MS = 5000;
    private static final CGDomainConnectivityChecker instance = new CGDomainConnectivityChecker();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static CGDomainConnectivityChecker getInstance() {
        return instance;
    }

    public void retryCheckModuleDomain(final String module) {
        final String endpoint = CGNormalReportLog.ACCOUNT_MODULE.equals(module)
                ? RuntimeConstantsUtils.getPassportClientEndpoint() : RuntimeConstantsUtils.getConfigEndpoint();
        // Only a null endpoint skips the check. An empty one parses to a null host, and the
        // resulting exception is logged as unreachable.
        if (endpoint == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(endpoint);
                int port = uri.getPort() > 0 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
                try (Socket socket = new Socket()) {
                    // The connect waits at most TIMEOUT_MS, but the DNS lookup happens when the
                    // address is built and is not covered by that limit.
                    socket.connect(new InetSocketAddress(uri.getHost(), port), TIMEOUT_MS);
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("%s domain %s reachable", module, uri.getHost()));
                } catch (Exception e) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("%s domain %s unreachable: %s", module, uri.getHost(), e));
                }
            }
        });
    }
}
