// Stand-in for the platform's e-mail sender (bean "emailSender"), which is not rebuilt here: a plain bean with only what
// this module calls, today nothing but its type.
package com.tellario.platform.email;

import org.springframework.stereotype.Component;

@Component
public class EmailSender {
}
