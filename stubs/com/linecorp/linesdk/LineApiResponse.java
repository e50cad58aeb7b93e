/*
 * Stand-in for the LINE SDK's API response (com.linecorp.linesdk.LineApiResponse): the LINE SDK is
 * not served here. Only whether the call succeeded.
 */
package com.linecorp.linesdk;

public class LineApiResponse {
    private final LineApiResponseCode responseCode;

    public LineApiResponse(LineApiResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    public boolean isSuccess() {
        return responseCode == LineApiResponseCode.SUCCESS;
    }
}
