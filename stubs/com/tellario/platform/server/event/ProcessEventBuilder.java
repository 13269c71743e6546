// Stand-in for the platform's process event builder, which is not rebuilt here: a plain bean with only what
// this module calls, today nothing but its type.
package com.tellario.platform.server.event;

import org.springframework.stereotype.Component;

@Component
public class ProcessEventBuilder {
}
