/*
 * Immutable pair of user id and active account id, with Lombok accessors.
 */
package com.tellario.webservice.security;

import java.util.UUID;

import lombok.Value;

@Value
public class IkonUserTokenContext {
    UUID userId;
    UUID activeAccountId;
}
