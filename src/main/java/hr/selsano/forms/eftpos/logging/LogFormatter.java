/*
 * Formats each record as one CRLF-terminated line: timestamp, "#" and the publishing thread's id,
 * level, and the raw message without parameter substitution.
 */
package hr.selsano.forms.eftpos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
 
	@Override
	public String format(LogRecord record) {

        // Building a new SimpleDateFormat per call avoids sharing that non-thread-safe class
        // between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S ");
		Date date = new Date(record.getMillis());
        String strDate = formatter.format(date);
		return strDate + " #" + Thread.currentThread().getId() + " " + record.getLevel().toString() + ": " + record.getMessage() + "\r\n";
	}
}
