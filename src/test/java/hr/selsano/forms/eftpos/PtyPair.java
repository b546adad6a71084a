package hr.selsano.forms.eftpos;

import hr.taltalix.eftpos.EftPosCommException;
import hr.taltalix.eftpos.comm.EftPosCommSerial;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Two linked pseudo terminals made by socat: what is written to one end is read on the other.
 */
final class PtyPair implements AutoCloseable {

    final String near;
    final String far;
    private final Process socat;

    PtyPair(Path dir) throws Exception {
        near = dir.resolve("near").toString();
        far = dir.resolve("far").toString();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=" + far)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(new File(near).exists() && new File(far).exists()); i++)
            Thread.sleep(50);
    }

    /**
     * Opens the far end, where a terminal would sit.
     */
    EftPosCommSerial openFar() throws EftPosCommException {
        EftPosCommSerial port = new EftPosCommSerial(far, 9600, 'N', 8, 1);
        port.open();
        port.setReadTimeout(TimeUnit.SECONDS, 5);
        return port;
    }

    /**
     * Reads one request frame on the far end through its checksum; returns it up to ETX.
     */
    static String readFrame(EftPosCommSerial port) throws Exception {
        InputStream in = port.getInputStream();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != -1 && ch != 0x03; ch = in.read())
            frame.write(ch);
        in.read();
        return new String(frame.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * A reply frame as a terminal sends it: STX, the body with '|' for FS, ETX and the checksum.
     */
    static byte[] frame(String body) {
        byte[] b = ("\u0002" + body.replace('|', '\u001c') + "\u0003\u0000").getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 1; i < b.length - 1; i++)
            b[b.length - 1] ^= b[i];
        return b;
    }

    @Override
    public void close() throws InterruptedException {
        socat.destroy();
        socat.waitFor();
    }
}
