/*
 * Stand-in for the Oracle Forms client that loads EftPosBean: it does the form's part and no more.
 * It creates the bean and calls init with a handler whose applet answers EftPosLogName,
 * EftPosLogLevel and EftPosLogsToKeep from system properties. Each line of standard input
 * NAME=value is a Set_Custom_Property (the boolean is printed), a bare NAME a Get_Custom_Property
 * (the value is printed). At the end of input it calls destroy().
 * Run: java -Djava.awt.headless=false [-DEftPosLogName=...] standin.FormsHost < input
 */
package standin;

import hr.selsano.forms.eftpos.EftPosBean;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import oracle.forms.handler.IHandler;
import oracle.forms.properties.ID;

public class FormsHost {

    public static void main(String[] args) throws IOException {
        final Applet applet = new Applet() {
            @Override
            public String getParameter(String name) {
                return System.getProperty(name);
            }
        };
        EftPosBean bean = new EftPosBean();
        bean.init(new IHandler() {
            public Applet getApplet() {
                return applet;
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            int eq = line.indexOf('=');
            if (line.trim().isEmpty())
                continue;
            if (eq < 0)
                System.out.println(bean.getProperty(ID.registerProperty(line.trim())));
            else
                System.out.println(bean.setProperty(ID.registerProperty(line.substring(0, eq).trim()), line.substring(eq + 1)));
        }
        bean.destroy();
    }
}
