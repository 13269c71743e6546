// Stand-in for the platform's distributed lock, which is not rebuilt here: a plain bean with only what
// this module calls, today nothing but its type.
package com.tellario.dataaccess;

import org.springframework.stereotype.Component;

@Component
public class DistributedLock {
}
