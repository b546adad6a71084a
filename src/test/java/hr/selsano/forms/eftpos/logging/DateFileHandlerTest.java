/*
 * Builds DateFileHandler through both of its constructors. With the no-argument constructor,
 * properties come from LogManager: an unloadable formatter class ends in an XMLFormatter, and
 * without a pattern the file java%u.log is written in user.home, pointed here at the temp folder.
 * user.home and the default LogManager configuration are restored afterwards. The pattern
 * constructor must also accept a name without an extension, together with a day count.
 */
package hr.selsano.forms.eftpos.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.LogManager;
import java.util.logging.XMLFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DateFileHandlerTest {

    @TempDir
    Path dir;

    @Test
    void handlerIsMadeWithoutDaysOrALoadableFormatterAndFromAPatternWithoutExtension() throws Exception {
        String home = System.getProperty("user.home");
        LogManager manager = LogManager.getLogManager();
        try {
            System.setProperty("user.home", dir.toString());
            manager.readConfiguration(new ByteArrayInputStream((DateFileHandler.class.getName()
                    + ".formatter=no.such.Formatter\n").getBytes(StandardCharsets.ISO_8859_1)));
            DateFileHandler handler = new DateFileHandler();
            assertTrue(handler.getFormatter() instanceof XMLFormatter);
            handler.close();
            assertTrue(Files.exists(dir.resolve("java%u.log")));
        }
        finally {
            System.setProperty("user.home", home);
            manager.readConfiguration();
        }

        new DateFileHandler(dir.resolve("plain%d").toString(), 3).close();
    }
}
