package hr.selsano.forms.eftpos;

import java.io.File;
import java.nio.file.Path;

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

    @Override
    public void close() throws InterruptedException {
        socat.destroy();
        socat.waitFor();
    }
}
