/*
 * Tests EftPosBean through the calls a Forms client makes: init gets a lambda returning an Applet
 * whose getParameter answers from a map, and every command then goes through setProperty and
 * getProperty with IDs registered by name. JUnit makes a new instance for each test, so the bean
 * and date format are never shared between tests. Tests that need a live port open a linked pty
 * pair in the temp folder, start a purchase on its near end and destroy the bean. They check
 * today's log file, the deletion of expired logs, and that the port is released afterwards.
 */
package hr.selsano.forms.eftpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.taltalix.eftpos.EftPosCommException;
import hr.taltalix.eftpos.comm.EftPosCommSerial;

import java.applet.Applet;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.forms.properties.ID;

/**
 * EftPosBean as the Forms client calls it: init with the applet's parameters, then properties.
 */
class EftPosBeanTest {

    /**
     * JUnit supplies a new temporary folder for each test, and both the log files and the pty
     * links are created in it.
     */
    @TempDir
    Path dir;

    /**
     * Formats the day stamp used in log file names of the form eft_yyyyMMdd.log.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
    private final EftPosBean bean = new EftPosBean();

    /**
     * Takes names and values in alternating order, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last name; a name not given makes getParameter return
     * null.
     */
    private void init(String... parameters) {
        final Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < parameters.length; i += 2)
            values.put(parameters[i], parameters[i + 1]);
        final Applet applet = new Applet() {
            @Override
            public String getParameter(String name) {
                return values.get(name);
            }
        };
        bean.init(() -> applet);
    }

    private boolean set(String name, Object value) {
        // setProperty returns false when the bean refuses a value, and the reason can then be read
        // from ERROR.
        return bean.setProperty(ID.registerProperty(name), value);
    }

    private Object get(String name) {
        return bean.getProperty(ID.registerProperty(name));
    }

    /**
     * The create value is split by '|' into a first field, link type, port, baud 9600, parity N, 8
     * data bits and 1 stop bit; every step must return true, leaving a purchase running on the
     * port.
     */
    private void startPurchaseOn(String port) {
        assertTrue(set("EFTPOS_CREATE", "ERSTE|SERIAL|" + port + "|9600|N|8|1"));
        assertTrue(set("EFTPOS_PARAMETER", "POS TIME_OUT|5"));
        assertTrue(set("TRANSACTION_CREATE", "PURCHASE"));
        assertTrue(set("TRANSACTION_PARAMETER", "AMOUNT|7"));
        assertTrue(set("TRANSACTION_START", ""));
    }

    /**
     * Log path for the day daysBack days before now: 0 gives today's file, and 5 gives the file
     * dated five days ago.
     */
    private Path dayFile(long daysBack) {
        return dir.resolve("eft_" + day.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysBack))) + ".log");
    }

    @Test
    void initLogsWithTheAppletsNameLevelAndKeep() throws Exception {
        // A file dated five days back is older than the three days kept, so init must delete it.
        Path expired = Files.createFile(dayFile(5));
        init("EftPosLogName", dir.resolve("eft").toString(), "EftPosLogLevel", "FINE", "EftPosLogsToKeep", "3");
        assertEquals("OK", get("ERROR"));
        try (PtyPair pty = new PtyPair(dir)) {
            startPurchaseOn(pty.near);
            // Gives the running purchase time to write its log record before destroy stops it.
            Thread.sleep(500);
            bean.destroy();
        }
        String log = new String(Files.readAllBytes(dayFile(0)), StandardCharsets.UTF_8);
        // The purchase is logged at FINE with the amount as a double, and the line ends in CRLF.
        assertTrue(log.contains(" FINE: PURCHASE, AMOUNT=7.0\r\n"), log);
        assertFalse(Files.exists(expired));
    }

    @Test
    void initWithoutLevelOrLogNameLeavesErrorAtOk() {
        // With only a log name, the level and keep count are left to the bean's defaults, yet
        // today's file is still created; init with no parameters at all must also leave ERROR at
        // OK.
        init("EftPosLogName", dir.resolve("eft").toString());
        assertEquals("OK", get("ERROR"));
        assertTrue(Files.exists(dayFile(0)));
        init();
        assertEquals("OK", get("ERROR"));
    }

    @Test
    void aValueThatIsNoStringIsRefused() {
        init();
        // An Integer value is refused with INVALID_PARAMETER because the bean accepts strings
        // only.
        assertFalse(set("EFTPOS_CREATE", 42));
        assertEquals("INVALID_PARAMETER|Parametri funkcije su neispravni", get("ERROR"));
    }

    @Test
    void errorAndVersionAreReadOnly() {
        init();
        assertFalse(set("VERSION", "9"));
        assertFalse(set("ERROR", "OK"));
        assertEquals("1.4.2.1", get("VERSION"));
        assertEquals("OK", get("ERROR"));
    }

    @Test
    void destroyReleasesTheTerminal() throws Exception {
        init();
        try (PtyPair pty = new PtyPair(dir)) {
            startPurchaseOn(pty.near);
            // A second handle on the same port cannot open while the bean holds it.
            EftPosCommSerial port = new EftPosCommSerial(pty.near, 9600, 'N', 8, 1);
            assertThrows(EftPosCommException.class, port::open);
            bean.destroy();
            // The wait lets the stopped transaction finish closing the port before it is opened
            // here.
            Thread.sleep(300);
            port.open();
            port.close();
        }
        // After destroy the bean no longer has an EFT POS, so a status request reports
        // NOT_CREATED.
        assertFalse(set("TRANSACTION_STATUS", ""));
        assertEquals("NOT_CREATED|EFT POS nije kreiran", get("ERROR"));
    }
}
