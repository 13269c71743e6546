/*
 * Reads the Authorization header of the request bound to the current thread. Outside a request,
 * currentRequestAttributes throws IllegalStateException; when the header is missing, the result is
 * null.
 */
package com.tellario.web.context;

import org.springframework.http.HttpHeaders;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class IkonWebRequestContextUtil {

    private IkonWebRequestContextUtil() {
    }

    /** The current request's Authorization header, as sent. */
    public static String getAccessToken() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest()
                .getHeader(HttpHeaders.AUTHORIZATION);
    }
}
