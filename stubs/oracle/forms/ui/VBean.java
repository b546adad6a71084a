/*
 * Stand-in for the Oracle Forms runtime's bean base class: it knows no property of its own.
 */
package oracle.forms.ui;

import java.awt.Panel;

import oracle.forms.handler.IHandler;
import oracle.forms.properties.ID;

public class VBean extends Panel {

    public void init(IHandler handler) {
    }

    public void destroy() {
    }

    public Object getProperty(ID id) {
        return null;
    }

    public boolean setProperty(ID id, Object value) {
        return false;
    }
}
