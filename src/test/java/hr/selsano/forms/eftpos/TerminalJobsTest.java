/*
 * Runs the transaction types through EftPosLib over a linked pty pair. At the far end there is
 * either an ErsteTerminal on its own thread, nothing, or the test itself writing raw bytes. Each
 * test starts with a created EFT POS and a ten-second POS time out. Teardown destroys the lib
 * first, then stops and joins the terminal thread, then closes the pty pair. Results are read by
 * polling TRANSACTION_STATUS until it leaves TRANSACTION_PENDING, then reading fields one by one
 * through TRANSACTION_RESPONSE.
 */
package hr.selsano.forms.eftpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.taltalix.eftpos.comm.EftPosCommSerial;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ErsteTerminal;

/**
 * Every transaction job through EftPosLib on a pty pair, with the terminal stand-in (or nothing,
 * or the test itself) on the far end.
 */
class TerminalJobsTest {

    @TempDir
    Path dir;

    private PtyPair pty;
    /**
     * Stays null unless startTerminal ran, which tells teardown whether there is a thread to join.
     */
    private ErsteTerminal terminal;
    private Thread terminalThread;
    private final EftPosLib lib = new EftPosLib();

    @BeforeEach
    void create() throws Exception {
        pty = new PtyPair(dir);
        assertTrue(lib.setProperty("EFTPOS_CREATE", "ERSTE|SERIAL|" + pty.near + "|9600|N|8|1"));
        assertTrue(lib.setProperty("EFTPOS_PARAMETER", "POS TIME_OUT|10"));
    }

    @AfterEach
    void destroy() throws Exception {
        // Destroying first makes the lib let go of the near end before its peers go away.
        lib.setProperty("EFTPOS_DESTROY", "");
        if (null != terminal) {
            terminal.close();
            terminalThread.join();
        }
        pty.close();
    }

    private void startTerminal() {
        // The terminal answers with this card number, which comes back masked as 411111******1111.
        terminal = new ErsteTerminal(pty.far, "4111111111111111");
        terminalThread = new Thread(terminal);
        terminalThread.start();
    }

    /**
     * Creates a transaction, waiting while the previous one is still closing its port.
     */
    private void transaction(String type, String... parameters) throws InterruptedException {
        // Retries TRANSACTION_CREATE every 20 ms, up to 100 times or about two seconds; if it
        // still fails, the ERROR check below fails the test.
        for (int i = 0; i < 100 && !lib.setProperty("TRANSACTION_CREATE", type); i++)
            Thread.sleep(20);
        assertEquals("OK", lib.getProperty("ERROR"));
        for (String parameter : parameters)
            assertTrue(lib.setProperty("TRANSACTION_PARAMETER", parameter), parameter);
    }

    private String status() {
        // Setting TRANSACTION_STATUS fetches the status, and reading it back returns the text.
        assertTrue(lib.setProperty("TRANSACTION_STATUS", ""));
        return lib.getProperty("TRANSACTION_STATUS");
    }

    private String run() throws InterruptedException {
        // On failure the ERROR text becomes the assertion message.
        assertTrue(lib.setProperty("TRANSACTION_START", ""), lib.getProperty("ERROR"));
        return poll();
    }

    private String poll() throws InterruptedException {
        // Polls every 50 ms, up to 600 times or about 30 seconds; a pending status that carries
        // text, such as TRANSACTION_PENDING|UMETNITE KARTICU, is not equal and ends the loop
        // early.
        for (int i = 0; i < 600 && status().equals("TRANSACTION_PENDING"); i++)
            Thread.sleep(50);
        return status();
    }

    private String response(String field) {
        assertTrue(lib.setProperty("TRANSACTION_RESPONSE", field));
        return lib.getProperty("TRANSACTION_RESPONSE");
    }

    /**
     * Starts a purchase with the test on the far end, which reads the request and acknowledges it.
     */
    private EftPosCommSerial acknowledgedPurchase() throws Exception {
        // The far end is opened before the start so the request can be read there; answering 0x06
        // acknowledges it and leaves the lib waiting for a reply.
        EftPosCommSerial far = pty.openFar();
        transaction("PURCHASE", "AMOUNT|1");
        assertTrue(lib.setProperty("TRANSACTION_START", ""));
        PtyPair.readFrame(far);
        far.getOutputStream().write(0x06);
        return far;
    }

    @Test
    void purchaseIsApproved() throws Exception {
        startTerminal();
        transaction("PURCHASE", "AMOUNT|10,5");
        // A created transaction that has not been started reports TRANSACTION_CREATED.
        assertEquals("TRANSACTION_CREATED", status());
        assertEquals("TRANSACTION_OK|ODOBRENO", run());
        assertEquals("000001", response("TRANSACTION ID"));
        // The requested 10,5 is reported back as 10.5.
        assertEquals("10.5", response("REQUESTED AMOUNT"));
        // Response fields are found under either spelling, AuthorizedAmount here and AUTHORIZED
        // AMOUNT below.
        assertEquals("10.5", response("AuthorizedAmount"));
        assertEquals("411111******1111", response("PAN"));
        assertEquals("ODOBRENO", response("ERROR TEXT"));
    }

    @Test
    void otherTypesAreApproved() throws Exception {
        startTerminal();
        // A completion takes an authorization code instead of an amount, and an instalment adds a
        // rate number.
        String[][] transactions = { { "REFUND", "AMOUNT|3" }, { "PREAUTHORIZATION", "AMOUNT|40" },
                { "PREAUTHORIZATION COMPLETITION", "AUTHORIZATION CODE|A1B2" },
                { "INSTALMENT", "AMOUNT|300", "RATE NUMBER|6" } };
        for (String[] t : transactions) {
            transaction(t[0], java.util.Arrays.copyOfRange(t, 1, t.length));
            assertEquals("TRANSACTION_OK|ODOBRENO", run(), t[0]);
        }
    }

    @Test
    void voidReversesTheLastApprovedOnce() throws Exception {
        startTerminal();
        transaction("PURCHASE", "AMOUNT|12");
        assertEquals("TRANSACTION_OK|ODOBRENO", run());
        String id = response("TRANSACTION ID");

        // VOID without an ID reverses the last approved purchase, and reports its authorized
        // amount of 12.
        transaction("VOID");
        assertEquals("TRANSACTION_OK|ODOBRENO", run());
        assertEquals("12.0", response("AUTHORIZED AMOUNT"));

        // A second VOID without an ID has nothing left to reverse, so start is refused with
        // INVALID_DATA.
        transaction("VOID");
        assertFalse(lib.setProperty("TRANSACTION_START", ""));
        assertTrue(lib.getProperty("ERROR").startsWith("INVALID_DATA|"), lib.getProperty("ERROR"));

        // Naming the already voided ID reaches the terminal, which answers with a
        // TRANSACTION_ERROR.
        transaction("VOID", "TRANSACTION ID|" + id);
        assertEquals("TRANSACTION_ERROR|TRANSAKCIJA NE POSTOJI", run());
    }

    @Test
    void aRunningTransactionRefusesASecondStartAndStopsOnRequest() throws Exception {
        // No terminal runs here, so the first start stays pending and a second one reports
        // THREAD_ERROR.
        transaction("PURCHASE", "AMOUNT|1");
        assertTrue(lib.setProperty("TRANSACTION_START", ""));
        assertFalse(lib.setProperty("TRANSACTION_START", ""));
        assertEquals("THREAD_ERROR|EftPos je zauzet...", lib.getProperty("ERROR"));
        // Stop ends the pending purchase, and polling then returns its TRANSACTION_ERROR.
        assertTrue(lib.setProperty("TRANSACTION_STOP", ""));
        assertEquals("TRANSACTION_ERROR|Prekinuto je slanje transakcije", poll());
    }

    @Test
    void aLineThatNeverAcknowledgesFails() throws Exception {
        transaction("PURCHASE", "AMOUNT|1");
        // Nothing reads the far end, so no ACK arrives and the purchase fails.
        assertEquals("TRANSACTION_ERROR|Nije primljena potvrda slanja", run());
    }

    @Test
    void aTerminalThatNeverRepliesTimesOut() throws Exception {
        // With a one-second time out and no reply frame after the ACK, the status turns
        // TRANSACTION_TIMEOUT no sooner than 900 ms later.
        assertTrue(lib.setProperty("EFTPOS_PARAMETER", "POS TIME_OUT|1"));
        EftPosCommSerial far = acknowledgedPurchase();
        long started = System.currentTimeMillis();
        assertEquals("TRANSACTION_TIMEOUT", poll());
        assertTrue(System.currentTimeMillis() - started >= 900);
        far.close();
    }

    @Test
    void aReplyThatCannotBeReadFails() throws Exception {
        EftPosCommSerial far = acknowledgedPurchase();
        // A frame with a correct checksum whose body the lib cannot read; the numeric fields are
        // concatenated separately to show each field's width.
        far.getOutputStream().write(PtyPair.frame("10" + "01" + "00" + "0001" + "01" + "01" + "000001" + "0000" + "181226142000||abc|"));
        assertEquals("TRANSACTION_ERROR|Primljen je neispravan odgovor", poll());
        far.close();
    }

    @Test
    void aReplyResentAfterABadChecksumKeepsTheTransactionPending() throws Exception {
        EftPosCommSerial far = acknowledgedPurchase();
        // Flipping the checksum's low bit makes the frame invalid, so the lib answers NAK 0x15;
        // flipping it back and sending again earns ACK 0x06.
        byte[] hold = PtyPair.frame("20" + "00000000" + "UMETNITE KARTICU");
        hold[hold.length - 1] ^= 1;
        far.getOutputStream().write(hold);
        assertEquals(0x15, far.getInputStream().read());
        hold[hold.length - 1] ^= 1;
        far.getOutputStream().write(hold);
        assertEquals(0x06, far.getInputStream().read());
        // The wait lets the lib apply the accepted frame, after which the status shows its text
        // while still pending.
        Thread.sleep(200);
        assertEquals("TRANSACTION_PENDING|UMETNITE KARTICU", status());
        far.close();
    }

    @Test
    void debugPurchaseNeedsNoTerminal() throws Exception {
        // With DEBUG TRUE a purchase succeeds with no terminal at all; the approved text keeps its
        // trailing spaces, and the ID is 000052.
        assertTrue(lib.setProperty("EFTPOS_PARAMETER", "DEBUG|TRUE"));
        transaction("PURCHASE", "AMOUNT|1");
        assertEquals("TRANSACTION_OK|ODOBRENO                 ", run());
        assertEquals("000052", response("TRANSACTION ID"));
    }
}
