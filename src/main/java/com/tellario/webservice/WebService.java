package com.tellario.webservice;

import com.tellario.web.context.IkonWebRequestContextUtil;
import com.tellario.webservice.security.IkonJwtTokenUtil;

import java.util.UUID;

/**
 * Base of the services that answer web requests: the current request's user and active account.
 */
public abstract class WebService {

    protected UUID getCurrentUserId() {
        // Decodes the token again on every call, and fails when the request has no Authorization
        // header.
        return IkonJwtTokenUtil.withUserToken(IkonWebRequestContextUtil.getAccessToken()).getUserId();
    }

    protected UUID getActiveAccountId() {
        return IkonJwtTokenUtil.withUserToken(IkonWebRequestContextUtil.getAccessToken()).getActiveAccountId();
    }
}
