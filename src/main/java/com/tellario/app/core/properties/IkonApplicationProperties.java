/*
 * Holds the software id, bound from the ikon.software-id property and parsed as a UUID.
 */
package com.tellario.app.core.properties;

import java.util.UUID;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Getter
@Component
public class IkonApplicationProperties {

    @Value("${ikon.software-id}")
    private UUID softwareId;
}
