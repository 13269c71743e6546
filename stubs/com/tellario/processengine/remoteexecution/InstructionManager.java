// Stand-in for the remote-execution instruction manager, which is not rebuilt here: a plain bean with only what
// this module calls, today nothing but its type.
package com.tellario.processengine.remoteexecution;

import org.springframework.stereotype.Component;

@Component
public class InstructionManager {
}
