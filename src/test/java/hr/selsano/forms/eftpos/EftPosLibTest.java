/*
 * Tests EftPosLib directly with string property names: how create, transaction and parameter
 * values are parsed, which code ERROR reports for each failure, EFTPOS_LOGGING day files and their
 * cleanup, and the request frame a purchase writes. Commands follow the order create, EFT POS
 * parameters, transaction create, transaction parameters, start. Most tests point the port at a
 * path in the temp folder that does not exist, so start fails without needing a terminal.
 * frameOnTheLine uses a real pty pair instead and reads the frame at the far end.
 */
package hr.selsano.forms.eftpos;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.taltalix.eftpos.comm.EftPosCommSerial;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EftPosLibTest {

    @TempDir
    Path dir;

    /**
     * Sets up a purchase without starting it; a null amount leaves AMOUNT unset, so a later start
     * can report the missing amount.
     */
    private EftPosLib purchaseOn(String port, String amount) {
        EftPosLib lib = new EftPosLib();
        assertTrue(lib.setProperty("EFTPOS_CREATE", "ERSTE|SERIAL|" + port + "|9600|N|8|1"));
        assertTrue(lib.setProperty("EFTPOS_PARAMETER", "POS TIME_OUT|5"));
        assertTrue(lib.setProperty("TRANSACTION_CREATE", "PURCHASE"));
        if (amount != null)
            assertTrue(lib.setProperty("TRANSACTION_PARAMETER", "AMOUNT|" + amount));
        return lib;
    }

    @Test
    void loggingWritesTheDayFileAndDeletesExpiredOnes() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        long now = System.currentTimeMillis();
        // Twelve days back is past the ten days kept by the logging value below and must be
        // deleted, while five days back must stay.
        Path expired = Files.createFile(dir.resolve("eft_" + day.format(new Date(now - TimeUnit.DAYS.toMillis(12))) + ".log"));
        Path kept = Files.createFile(dir.resolve("eft_" + day.format(new Date(now - TimeUnit.DAYS.toMillis(5))) + ".log"));

        EftPosLib lib = purchaseOn(dir.resolve("missing").toString(), "10");
        // The value gives a log name prefix, a level and the days to keep, split by '|'; records
        // go to eft_<day>.log beside the prefix.
        assertTrue(lib.setProperty("EFTPOS_LOGGING", dir.resolve("eft") + "|FINE|10"));
        // Start fails on the missing port; only the WARNING it logs is checked, not its result.
        lib.setProperty("TRANSACTION_START", "");

        String log = new String(Files.readAllBytes(dir.resolve("eft_" + day.format(new Date()) + ".log")), StandardCharsets.UTF_8);
        // A record is dd.MM.yyyy HH:mm:ss with a fraction, two spaces, '#' and a number, the level
        // and the message, ending in CRLF.
        assertTrue(log.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d+  #\\d+ WARNING: "
                + "EFT POS ERSTE: Nije uspjelo pokretanje transakcije - Nije moguće otvoriti port .*missing\r\n"), log);
        assertFalse(Files.exists(expired));
        assertTrue(Files.exists(kept));
    }

    @Test
    void loggingNamesMayUseTheTempFolderEscapeOrAFolderThatCannotBeWritten() throws Exception {
        // The real temp folder is saved so the finally block can restore it for other tests.
        String tmp = System.getProperty("java.io.tmpdir");
        Path expired = Files.createFile(dir.resolve("eft_" + new SimpleDateFormat("yyyyMMdd")
                .format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(12))) + ".log"));
        EftPosLib lib = new EftPosLib();
        try {
            System.setProperty("java.io.tmpdir", dir.toString());
            // %t in the name is replaced by java.io.tmpdir, here the test folder, so the expired
            // file in that folder is deleted.
            assertTrue(lib.setProperty("EFTPOS_LOGGING", "%t/eft|INFO|10"));
        }
        finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
        assertFalse(Files.exists(expired));

        // A regular file used as a folder cannot hold the log; the call must not throw, whatever
        // it returns.
        Path file = Files.createFile(dir.resolve("file"));
        assertDoesNotThrow(() -> lib.setProperty("EFTPOS_LOGGING", file.resolve("eft").toString()));
    }

    @Test
    void malformedValuesGiveInvalidParameter() {
        EftPosLib lib = new EftPosLib();
        // Each value fails one check: an unaccepted first field, a link other than SERIAL, a
        // non-numeric baud, an unknown parity letter, and too few fields.
        for (String value : new String[] { "PBZ|SERIAL|COM3|9600|N|8|1", "ERSTE|TCP|COM3|9600|N|8|1",
                "ERSTE|SERIAL|COM3|fast|N|8|1", "ERSTE|SERIAL|COM3|9600|X|8|1", "ERSTE|SERIAL|COM3" }) {
            assertFalse(lib.setProperty("EFTPOS_CREATE", value), value);
            assertEquals("INVALID_PARAMETER|Parametri funkcije su neispravni", lib.getProperty("ERROR"), value);
        }
        lib = purchaseOn("COM3", null);
        // An unknown type, a non-numeric amount, unknown parameter and response names, and DEBUG
        // set to maybe are all refused, and ERROR still holds INVALID_PARAMETER after the last
        // one.
        assertFalse(lib.setProperty("TRANSACTION_CREATE", "SALE"));
        assertFalse(lib.setProperty("TRANSACTION_PARAMETER", "AMOUNT|ten"));
        assertFalse(lib.setProperty("TRANSACTION_PARAMETER", "COLOUR|red"));
        assertFalse(lib.setProperty("TRANSACTION_RESPONSE", "COLOUR"));
        assertFalse(lib.setProperty("EFTPOS_PARAMETER", "DEBUG|maybe"));
        assertEquals("INVALID_PARAMETER|Parametri funkcije su neispravni", lib.getProperty("ERROR"));
    }

    @Test
    void commandsBeforeCreateGiveNotCreated() {
        EftPosLib lib = new EftPosLib();
        // Destroy succeeds even when nothing was created, but creating a transaction needs a
        // created EFT POS.
        assertTrue(lib.setProperty("EFTPOS_DESTROY", ""));
        assertFalse(lib.setProperty("TRANSACTION_CREATE", "PURCHASE"));
        assertEquals("NOT_CREATED|EFT POS nije kreiran", lib.getProperty("ERROR"));
        assertTrue(lib.setProperty("EFTPOS_CREATE", "ERSTE|SERIAL|COM3|9600|N|8|1"));
        // Once the EFT POS exists, start needs a created transaction, and ERROR reports
        // NOT_CREATED with a different text.
        assertFalse(lib.setProperty("TRANSACTION_START", ""));
        assertEquals("NOT_CREATED|Transakcija nije kreirana", lib.getProperty("ERROR"));
    }

    @Test
    void startOnAMissingPortGivesCommError() {
        EftPosLib lib = purchaseOn(dir.resolve("missing").toString(), "10");
        assertFalse(lib.setProperty("TRANSACTION_START", ""));
        // The COMM_ERROR text ends with the path of the port that could not be opened.
        assertEquals("COMM_ERROR|Nije moguće otvoriti port " + dir.resolve("missing"), lib.getProperty("ERROR"));
    }

    @Test
    void purchaseWithoutAmountGivesInvalidData() {
        EftPosLib lib = purchaseOn(dir.resolve("missing").toString(), null);
        // INVALID_DATA is reported although the port is missing, so the amount check runs before
        // the port is opened.
        assertFalse(lib.setProperty("TRANSACTION_START", ""));
        assertEquals("INVALID_DATA|Nije definiran iznos transakcije", lib.getProperty("ERROR"));
    }

    @Test
    void startWithoutPosTimeOutGivesInvalidData() {
        EftPosLib lib = new EftPosLib();
        assertTrue(lib.setProperty("EFTPOS_CREATE", "ERSTE|SERIAL|" + dir.resolve("missing") + "|9600|N|8|1"));
        assertTrue(lib.setProperty("TRANSACTION_CREATE", "PURCHASE"));
        assertTrue(lib.setProperty("TRANSACTION_PARAMETER", "AMOUNT|10"));
        assertFalse(lib.setProperty("TRANSACTION_START", ""));
        // Without a POS TIME_OUT from EFTPOS_PARAMETER, start is refused, again before the port is
        // tried.
        assertEquals("INVALID_DATA|Nije definiran POS time out", lib.getProperty("ERROR"));
    }

    /**
     * Opens the far end, starts a purchase on the near end and returns the request read up to ETX;
     * the lib is destroyed and the far port closed before the pty pair closes.
     */
    private String frameOnTheLine(String amount) throws Exception {
        try (PtyPair pty = new PtyPair(dir)) {
            EftPosCommSerial terminal = pty.openFar();
            EftPosLib lib = purchaseOn(pty.near, amount);
            assertTrue(lib.setProperty("TRANSACTION_START", ""));
            String frame = PtyPair.readFrame(terminal);
            lib.setProperty("EFTPOS_DESTROY", "");
            terminal.close();
            return frame;
        }
    }

    @Test
    void amountTakesADecimalCommaOrPoint() throws Exception {
        // The amount is sent in hundredths between FS separators: 10,5 becomes 1050 and 10.25
        // becomes 1025, so a comma and a point both mark decimals.
        assertTrue(frameOnTheLine("10,5").contains("\u001c1050\u001c"));
        assertTrue(frameOnTheLine("10.25").contains("\u001c1025\u001c"));
    }

    @Test
    void versionIsTheLibraryVersion() {
        assertEquals("1.4.2.1", new EftPosLib().getProperty("VERSION"));
    }
}
