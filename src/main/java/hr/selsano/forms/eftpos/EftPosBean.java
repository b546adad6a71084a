/*
 * Java-side bridge that exposes an EFTPOS library to an Oracle Forms client as a set of named bean
 * properties. The form drives everything through setProperty and getProperty. Each recognised ID
 * is passed to the shared EftPosLib by its registered name, and replies are read back the same
 * way. init must run first: it configures logging from applet parameters and resets the last
 * result and error. destroy releases the terminal before the bean itself.
 */
package hr.selsano.forms.eftpos;

import java.awt.Graphics;
import java.awt.Rectangle;

import oracle.forms.handler.IHandler;
import oracle.forms.properties.ID;
import oracle.forms.ui.VBean;

/**
 * The bean paints nothing; its only role is routing property traffic to the single lib instance.
 */
public class EftPosBean extends VBean {

    protected static final ID EFTPOS_CREATE = ID.registerProperty("EFTPOS_CREATE");
    protected static final ID EFTPOS_DESTROY = ID.registerProperty("EFTPOS_DESTROY");
    protected static final ID EFTPOS_PARAMETER = ID.registerProperty("EFTPOS_PARAMETER");
    protected static final ID TRANSACTION_PARAMETER = ID.registerProperty("TRANSACTION_PARAMETER");
    protected static final ID TRANSACTION_CREATE = ID.registerProperty("TRANSACTION_CREATE");
    protected static final ID TRANSACTION_START = ID.registerProperty("TRANSACTION_START");
    protected static final ID TRANSACTION_STOP = ID.registerProperty("TRANSACTION_STOP");
    protected static final ID TRANSACTION_STATUS = ID.registerProperty("TRANSACTION_STATUS");
    protected static final ID TRANSACTION_RESPONSE = ID.registerProperty("TRANSACTION_RESPONSE");
	protected static final ID EFTPOS_LOGGING = ID.registerProperty("EFTPOS_LOGGING");
    protected static final ID ERROR = ID.registerProperty("ERROR");
    protected static final ID VERSION = ID.registerProperty("VERSION");

    /**
     * One EftPosLib per bean instance holds all terminal and transaction state between calls.
     */
    private final EftPosLib lib = new EftPosLib();
	
	@Override
    public void init(IHandler iHandler) {
        super.init(iHandler);
 
        // Logging is configured only when EftPosLogName is non-empty. The level is appended only
        // if present, and the keep count only if the level is also present, giving for example
        // "name|FINER|60".
        String logFileName = iHandler.getApplet().getParameter("EftPosLogName");
        try {
            if (logFileName != null && !logFileName.equals(""))
            {
                String logLevel = iHandler.getApplet().getParameter("EftPosLogLevel");
                if (logLevel != null && !logLevel.equals("")) {
                    
					String logsToKeep = iHandler.getApplet().getParameter("EftPosLogsToKeep");
					if (logsToKeep != null &&!logsToKeep.equals("")) {
						lib.setProperty(EFTPOS_LOGGING.getName(), logFileName + "|" + logLevel + "|" + logsToKeep);
					} else {
						lib.setProperty(EFTPOS_LOGGING.getName(), logFileName + "|" + logLevel);
					}
				} else {
                    lib.setProperty(EFTPOS_LOGGING.getName(), logFileName);
                }
            }
            
        }
        catch (Exception e)
        {
            // A logging failure is printed and swallowed, so the bean still initialises and resets
            // its error state below.
            System.out.println("Logging not initialized, error: " + e.getMessage());
        }
        //Init
        lib.setLastResult("");
        lib.setLastError(EftPosLib.ErrorCode.OK);
    }
 
    @Override
    public void destroy() {   
        // The terminal is released before VBean tears down the handler.
        lib.destroyEftPos();
        super.destroy();
    }
 
    @Override
    public Object getProperty(ID id) {
        // IDs are compared by reference against the registered constants. EFTPOS_LOGGING is not
        // readable here, and any unlisted ID falls through to VBean.
        if (id == EFTPOS_CREATE || id == EFTPOS_DESTROY || id == TRANSACTION_CREATE 
            || id == TRANSACTION_PARAMETER || id == TRANSACTION_START || id == TRANSACTION_STOP 
            || id == EFTPOS_PARAMETER || id == TRANSACTION_STATUS || id == TRANSACTION_RESPONSE
            || id == ERROR || id == VERSION) {
            return lib.getProperty(id.getName());
        }
        else
            return super.getProperty(id);
    }

    @Override
    public boolean setProperty(ID id, Object o) {
        // ERROR and VERSION are read-only: they are missing from this list, so setting them goes
        // to VBean.
        if (id == EFTPOS_CREATE || id == EFTPOS_PARAMETER || id == TRANSACTION_CREATE 
            || id == TRANSACTION_PARAMETER || id == EFTPOS_DESTROY || id == TRANSACTION_START 
            || id == TRANSACTION_STOP || id == TRANSACTION_STATUS || id == TRANSACTION_RESPONSE 
			|| id == EFTPOS_LOGGING) {  
                // A non-String value is rejected before reaching the lib: the last result is
                // cleared, INVALID_PARAMETER is recorded for a later ERROR read, and false is
                // returned.
                if (!(o instanceof String))
                {
                    lib.setLastResult("");
                    lib.setLastError(EftPosLib.ErrorCode.INVALID_PARAMETER, "Parametri funkcije su neispravni");
                    return false;
                }
                return lib.setProperty(id.getName(), (String)o);
        }
        else
            return super.setProperty(id, o);
    }
 
    /**
     * Both painting hooks are empty, so the bean has no visible surface.
     */
    public void repaint(Rectangle rectangle) {
    }
 
    @Override
    public void paint(Graphics g) {
    }
}
