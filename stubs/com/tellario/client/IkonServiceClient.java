// Stand-in for the platform's service client, which is not rebuilt here: a plain bean with only what
// this module calls, today nothing but its type.
package com.tellario.client;

import org.springframework.stereotype.Component;

@Component
public class IkonServiceClient {
}
