/*
 * Stand-in for the EFT POS terminal, a device that is not here: it sits on the far end of a serial
 * line (a socat pty pair) and answers the frames that TransactionErste writes. A frame with a bad
 * checksum gets NACK, a good one ACK and then one reply in the layout that ResponseErste reads,
 * computed from the request: sequence number, type code and amount echoed, a new transaction ID
 * for each approval, the current date and time, and a screen text. A VOID of an ID that it did not
 * approve, or already voided, is declined. The reply comes a second after the ACK, as a card is read
 * and authorized, and is sent again on NACK.
 * Run: java standin.ErsteTerminal <port> [card number]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.fazecast.jSerialComm.SerialPort;

public class ErsteTerminal implements Runnable {

    private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NACK = 0x15, FS = 0x1C;
    private static final String APPROVED = "01", DECLINED = "05";

    private final SerialPort port;
    private final String card;
    private final Map<String, String> approved = new HashMap<String, String>();
    private int lastID = 0;
    private volatile boolean running = true;

    public ErsteTerminal(String portName, String card) {
        this.card = card;
        port = SerialPort.getCommPort(portName);
        port.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        if (!port.openPort())
            throw new IllegalStateException("Nije moguće otvoriti port " + portName);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
    }

    public static void main(String[] args) {
        new ErsteTerminal(args[0], args.length > 1 ? args[1] : "4111111111111111").run();
    }

    public void close() {
        running = false;
    }

    public void run() {
        try {
            while (running) {
                byte[] body = readFrame();
                if (null == body)
                    continue;
                if (body.length == 0) {
                    write(NACK);
                    continue;
                }
                write(ACK);
                // the card is read and the transaction authorized
                Thread.sleep(1000);
                byte[] reply = reply(new String(body, "ISO-8859-1"));
                for (int n = 0; n < 3 && running; n++) {
                    port.writeBytes(reply, reply.length);
                    if (read(3000) != NACK)
                        break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        port.closePort();
    }

    /**
     * The bytes between STX and ETX, an empty array when the checksum is bad, null on silence.
     */
    private byte[] readFrame() {
        int ch = read(100);
        if (ch != STX)
            return null;
        ByteArrayOutputStream rx = new ByteArrayOutputStream();
        byte lrc = 0;
        while (ch != ETX) {
            ch = read(1000);
            if (ch < 0)
                return null;
            lrc ^= ch;
            rx.write(ch);
        }
        if (read(1000) != (lrc & 0xFF))
            return new byte[0];
        byte[] b = rx.toByteArray();
        int start = 0;
        while (start < b.length && b[start] == STX)
            start++;
        byte[] body = new byte[b.length - 1 - start];
        System.arraycopy(b, start, body, 0, body.length);
        return body;
    }

    private byte[] reply(String request) throws Exception {
        String[] f = request.split(String.valueOf((char) FS), -1);
        String seq = f[0].substring(6, 10);
        String type = f[0].substring(10, 12);
        String amount = f[1];
        String code = APPROVED;
        String id;
        String text = "ODOBRENO";
        if (type.equals("10")) {
            String voided = f[0].length() >= 21 ? f[0].substring(15, 21) : "";
            amount = approved.remove(voided);
            if (null == amount) {
                code = DECLINED;
                text = "TRANSAKCIJA NE POSTOJI";
                amount = "";
            }
        }
        if (code.equals(APPROVED)) {
            id = String.format("%06d", ++lastID % 1000000);
            if (!type.equals("10"))
                approved.put(id, amount);
        }
        else
            id = "000000";
        String pan = f[6].isEmpty() ? card : f[6].split("=")[0];
        pan = pan.replaceAll("(?<=.{6}).(?=.{4})", "*");

        String head = "10" + "01" + "00" + seq + type + code + id + "0000"
                + new SimpleDateFormat("ddMMyyHHmmss").format(new Date());
        String[] fields = { head, "", amount.isEmpty() ? "" : String.format("%012d", Long.parseLong(amount)),
                "", "", "", "", pan, "", "", "", "", "", "", "00000001", "0000000001", "", "", "", "", "", "", "", text };
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(STX);
        for (String field : fields) {
            os.write(field.getBytes("ISO-8859-1"));
            os.write(FS);
        }
        os.write(ETX);
        os.write(0);
        byte[] b = os.toByteArray();
        for (int i = 1; i < b.length - 1; i++)
            b[b.length - 1] ^= b[i];
        return b;
    }

    private int read(int millis) {
        byte[] b = new byte[1];
        long timeout = System.currentTimeMillis() + millis;
        while (running && timeout > System.currentTimeMillis()) {
            int n = port.readBytes(b, 1);
            if (n < 0)
                throw new IllegalStateException("Port je zatvoren");
            if (n == 1)
                return b[0] & 0xFF;
        }
        return -1;
    }

    private void write(int ch) {
        port.writeBytes(new byte[] { (byte) ch }, 1);
    }
}
