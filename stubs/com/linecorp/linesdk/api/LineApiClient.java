/*
 * Stand-in for the LINE SDK's API client (com.linecorp.linesdk.api.LineApiClient): the LINE SDK and
 * LINE's servers are not served here. verifyToken succeeds while the token of the last successful
 * login is kept in memory; logout drops it.
 */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;

public class LineApiClient {
    /** The token kept by the last successful login (set by LineLoginApi), or null. */
    public static volatile String keptToken;

    final String channelId;

    LineApiClient(String channelId) {
        this.channelId = channelId;
    }

    public LineApiResponse verifyToken() {
        return new LineApiResponse(keptToken != null
                ? LineApiResponseCode.SUCCESS : LineApiResponseCode.AUTHENTICATION_AGENT_ERROR);
    }

    public LineApiResponse logout() {
        if (keptToken == null) {
            return new LineApiResponse(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR);
        }
        keptToken = null;
        return new LineApiResponse(LineApiResponseCode.SUCCESS);
    }
}
