/*
 * Stand-in for the Oracle Forms runtime's handler interface: only what EftPosBean calls. The real
 * one comes with the Forms client that loads the bean.
 */
package oracle.forms.handler;

import java.applet.Applet;

public interface IHandler {

    Applet getApplet();
}
