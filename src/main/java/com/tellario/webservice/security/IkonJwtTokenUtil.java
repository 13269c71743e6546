package com.tellario.webservice.security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.UUID;

/**
 * Reads the user and active account from a bearer token's claims "userId" and "activeAccountId".
 * The signature is checked by the sign-in service in front of this one, not here.
 */
public final class IkonJwtTokenUtil {

    private static final String BEARER_PREFIX = "Bearer ";

    private IkonJwtTokenUtil() {
    }

    public static IkonUserTokenContext withUserToken(String authorization) {
        // The "Bearer " prefix is case-sensitive. A value without it is taken as the bare token.
        String token = authorization.startsWith(BEARER_PREFIX) ? authorization.substring(BEARER_PREFIX.length()) : authorization;
        DecodedJWT jwt = JWT.decode(token);
        // Both claims must be present and hold UUID strings, or this throws.
        return new IkonUserTokenContext(UUID.fromString(jwt.getClaim("userId").asString()),
                UUID.fromString(jwt.getClaim("activeAccountId").asString()));
    }
}
