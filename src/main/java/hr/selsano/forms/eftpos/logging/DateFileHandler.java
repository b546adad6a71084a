/*
 * A java.util.logging handler that writes to one file per calendar day and deletes day files older
 * than a configured number of days. Settings come from LogManager properties keyed by the class
 * name, with constructor arguments overriding pattern and days. At construction it scans the log
 * directory for existing day files and records their dates in logFiles, then rotate opens today's
 * file. Each publish checks the record's time against endDate, the next local midnight, and
 * rotates when it has passed. rotate appends the outgoing date to logFiles and runs cleanupDates,
 * which deletes files whose date is more than days back.
 */
package hr.selsano.forms.eftpos.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Log file handler that handles rolling of files at the beginning of the day and a number of the previous log files
 * 
 */

public class DateFileHandler extends StreamHandler {
	/**
	 * Wraps the appended file stream; it is replaced on every rotate.
	 */
	private MeteredStream meter;

	// A fileName pattern can contain %d which is replaced by the current date,
	// giving one log file per day.
	// The days parameter indicates how long the old logs are kept.
	private final static String PROPERTY_PREFIX = "hr.selsano.DateFileHandler";
	private final static String PATTERN_KEY = PROPERTY_PREFIX + ".pattern";
	private final static String DEFAULT_PATTERN = "%h/java%u.log";
	private final static String DAYS_KEY = PROPERTY_PREFIX + ".days";
	private final static int DEFAULT_DAYS = 7;

	// daily date format
	private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

	// number of days the previous log files are kept
	private int days = DEFAULT_DAYS;
	
	// a file name pattern  description: {@code %h/java%u.log}.
	private String pattern = DEFAULT_PATTERN;

	// a linkedlist of available log day files 
	private LinkedList<String> logFiles;

	// the handler
	volatile File handler;

	// time of the last file rotation
	volatile long startDate = System.currentTimeMillis(); 
	
	// start of the next day, when the next rotation is due
	volatile long endDate; 

	// current date formatted as yyyyMMdd
	volatile String currentDate = null; 

	// bytes currently written to this handler
	long written; 
	
	/**
	 * Create a DateFileHandler
	 * 
	 * @throws IOException
	 * @throws SecurityException
	 */
	public DateFileHandler() throws IOException, SecurityException {	
		// Pattern and days are read from the hr.selsano.DateFileHandler.* keys, not from the
		// class-name keys used by configure. Without a days key, 0 gives the default.
		this(LogManager.getLogManager().getProperty(PATTERN_KEY), Integer.parseInt(Objects.toString(LogManager.getLogManager().getProperty(DAYS_KEY), "0")));
	}

	/**
	 * Create a DateFileHandler with a specific pattern and description of previous days in files
	 * 
	 * @param pattern
	 *            a file name pattern description: {@code %h/java%u.log}.
	 * @param days - how many previous days after logging starts to keep
	 */
	public DateFileHandler(String pattern, int days) {
		// configure runs first so the explicit arguments below take precedence over its LogManager
		// values.
		configure();

		if (pattern == null) {
			this.pattern = DEFAULT_PATTERN;
		}
		else {
            this.pattern = pattern;
		}

		// A days value of 0 falls back to 7, so zero cannot mean "keep nothing".
		if (days == 0) {
			this.days = DEFAULT_DAYS;
		}
		else {
            this.days = days;
		}

		written = 0;
		this.logFiles = new LinkedList<>();
		
		// Existing files are collected before the first rotate, so that rotate's cleanup can
		// already delete expired ones. currentDate is still null, so nothing is appended on this
		// first call.
		findPreviousDates();
		rotate();
	}
	
	
	@Override
	public void setFormatter(Formatter newFormatter) throws SecurityException {
		super.setFormatter(newFormatter);
	}


	@Override
	public void setEncoding(String encoding) throws SecurityException, UnsupportedEncodingException {
		super.setEncoding(encoding);
	}


	@Override
	public void setFilter(Filter newFilter) throws SecurityException {
		super.setFilter(newFilter);
	}


	@Override
	public synchronized void setLevel(Level newLevel) throws SecurityException {
		super.setLevel(newLevel);
	}


	/**
	 * Configure a FileHandler from LogManager properties.  <br>
	 */
	private void configure() {
		LogManager manager = LogManager.getLogManager();

		String cname = getClass().getName();

		// Keys are built from the runtime class name, so a subclass reads its own property names.
		String pattern = manager.getProperty(cname + ".pattern");
		if (pattern == null) {
			this.pattern = DEFAULT_PATTERN;
		}
		else {
            this.pattern = pattern;
		}

		String days = manager.getProperty(cname + ".days");
		if (days == null) {
			this.days = DEFAULT_DAYS;
		}
		else {
            this.days = Integer.parseInt(days);
		}

		String level = manager.getProperty(cname + ".level");
		if (level == null) {
			setLevel(Level.ALL);
		}
		else {
			setLevel(Level.parse(level));
		}

		String filter = manager.getProperty(cname + ".filter");
		if (filter == null) {
			setFilter(null);
		}
		else {
			try {
                @SuppressWarnings("rawtypes")
				Class clz = ClassLoader.getSystemClassLoader().loadClass(filter);
				// The filter class is loaded through the system class loader. Any load or
				// instantiation failure leaves the handler unfiltered.
				setFilter((Filter) clz.newInstance());
			}
			catch (Exception ex) {
				// We got one of a variety of exceptions in creating the
				// class or creating an instance.
				// Drop through.
				setFilter(null);
			}
		}

		String formatter = manager.getProperty(cname + ".formatter");
		if (formatter == null) {
			// Without a formatter property, records are written as XML.
			setFormatter(new XMLFormatter());
		}
		else {
			try {
				@SuppressWarnings("rawtypes")
				Class clz = ClassLoader.getSystemClassLoader().loadClass(formatter);
				setFormatter((Formatter) clz.newInstance());
			}
			catch (Exception ex) {
				// We got one of a variety of exceptions in creating the
				// class or creating an instance.
				// Drop through to the default.
				setFormatter(new XMLFormatter());
			}
		}

		// Initialize the encoding, using LogManager values if available.
		// Do not report errors for invalid encodings at this point.
		// They will be reported when attempting to open the file.  Using
		// the default encoding should allow initialization to succeed.
		try {
			String encoding = manager.getProperty(cname + ".encoding");
			// A missing encoding property passes null, which selects the platform default
			// encoding.
			setEncoding(encoding);
		}
		catch (Exception ex) {
			try {
				setEncoding(null);
			}
			catch (Exception ex2) {
				// doing a setEncoding with null should always work.
			}
		}
	}

	/**
	 * Publish a <tt>LogRecord</tt>.
	 * <p>
	 * 
	 * @param record
	 *            description of the log event.
	 */
	public synchronized void publish(LogRecord record) {

		// Rotation is triggered by the record's timestamp, not the wall clock. A record stamped
		// after the next midnight rolls to a new file before it is written.
		if (endDate < record.getMillis()) {
			rotate();	
		}
		
		// more than 25 hours since the last rotation means a rollover was missed
		if (System.currentTimeMillis() - startDate > 25 * 3600 * 1000) {
			String msg = record.getMessage();
			record.setMessage("missed file rolling at: " + new Date(endDate) + "\n" + msg);
		}

		super.publish(record);
		// Flushing after every record keeps the file current at the cost of a write per record.
		flush();
	}

	/**
	 * Rotate to a new file: records the previous log date, removes expired log files and sets the output to the log file of the current date
	 */
	private synchronized void rotate() {
		// The previous stream is closed first so the old day's file is flushed before the output
		// is switched.
		close();
		startDate = System.currentTimeMillis();

		if (currentDate != null) {
			// The outgoing day is queued only now, so it becomes eligible for deletion in this or
			// a later cleanup.
			logFiles.addLast(currentDate);
		}

		cleanupDates();

		// The new date comes from the wall clock, in the local time zone.
		currentDate = format.format(new Date());
		String pattern = this.pattern.replace("%d", currentDate);
		String path = replaceFileNameEscapes(pattern);
		File file = new File(path);

		// Missing parent directories are created so the append open below can succeed.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		// Example: at 14:30 on some day, the fields are cleared to 00:00:00.000 of that day and
		// one day is added, giving the next local midnight.
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, 0);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		next.add(Calendar.DAY_OF_MONTH, 1);

		endDate = next.getTimeInMillis();

		// The path here still has its %h/%t escapes; createFileStream resolves them. A file that
		// cannot be opened has been reported, and the handler then writes nothing.
		OutputStream out = createFileStream(pattern);
		if (out != null) {
			setOutputStream(out);
		}
		written = 0;
	}

	private OutputStream createFileStream(String pattern) {
		LogManager.getLogManager().checkAccess();

		if (pattern == null) {
            pattern = LogManager.getLogManager().getProperty(PATTERN_KEY);
		}

		if (pattern == null) {
			pattern = DEFAULT_PATTERN;
		}

		String path = replaceFileNameEscapes(pattern);

		try {

			File file = new File(path);

			// The file is opened in append mode. Restarting on the same day continues the existing
			// file, and the byte count starts from its current length.
			int len = (int) file.length();
			FileOutputStream fout = new FileOutputStream(file.toString(), true);
			BufferedOutputStream bout = new BufferedOutputStream(fout);
			meter = new MeteredStream(bout, len);
			return meter;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// On failure, the error goes to the handler's ErrorManager and null is returned to
			// rotate.
			reportError(null, ex, ErrorManager.OPEN_FAILURE);
		}

		return null;
	}

	private void cleanupDates() {
		LocalDateTime today = LocalDateTime.now();
		Iterator<String> iterator = logFiles.iterator();

		while (iterator.hasNext()) {
			String toCleanUp = iterator.next();

			try {
				// A stored date string is parsed as local midnight of that day.
				LocalDateTime checkDate = format.parse(toCleanUp).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
				System.out.println(Duration.between(checkDate, today).toDays());
				// Example with days = 7: a file dated 8 calendar days back gives toDays() = 8 > 7
				// and is deleted, while 7 days back gives 7 and is kept.
				if (Duration.between(checkDate, today).toDays() > days) {
					iterator.remove();
					cleanupDate(toCleanUp);
				}

			}
			catch (Exception e) {
				// An unparseable entry is printed and left in the list, and the loop goes on with
				// the next one.
				e.printStackTrace();
			}
		}
	}

	private void cleanupDate(String date) {
		// The date is put into the pattern and the escapes are resolved, giving the same path that
		// was originally written.
		String path = replaceFileNameEscapes(pattern.replace("%d", date));
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}

	private void findPreviousDates() {
		// With a negative days value, existing files are never tracked, so they are never deleted.
		if (this.days < 0) {
			return;
		}

		String today = format.format(new Date());
		// Example: the pattern "logs/app%d.log" becomes a wildcard "logs/app*.log" used to list
		// candidate files.
		String filter = getFilterFromPattern(this.pattern, "%d");
		String patternExt = filter.lastIndexOf(".") < 0 ? "" : filter.substring(filter.lastIndexOf("."));

		File dir = new File(filter);
		String filePath = dir.getParent();
		if (filePath == null) {
			filePath = ".";
		}

		// The directory is listed relative to the process working directory when the pattern has
		// no parent part.
		File[] fileList = new File(filePath).listFiles(new WildCardFileFilter(filter));
		// the log directory may not exist yet
		if (fileList == null) {
			return;
		}

		for (File f : fileList) {
            
            String prevDate = getDateFromFile(replaceFileNameEscapes(this.pattern), f.getAbsolutePath());
            // Today's file is skipped because it is the one about to be reopened.
            if (prevDate.compareTo(today) == 0) {
                //do nothing, current file
            }
            else if (!f.exists()) {
                // skip files that no longer exist
            }
            else {
                String fileExt = f.getName().lastIndexOf(".") < 0 ? "" : f.getName().substring(f.getName().lastIndexOf("."));
                // Only files whose extension equals the pattern's extension are tracked, which
                // excludes other suffixes that the wildcard also matched.
                if (fileExt.contentEquals(patternExt)) {
                    logFiles.addFirst(prevDate);
                }
            }
		}
	}

    /**
     * Backslashes are normalised to '/' on both sides. The date is whatever %d's greedy group
     * captures, and the method returns "" when there is no match.
     */
    private static String getDateFromFile(String pattern, String filePath) {
        // Turn the pattern into a regex that captures the date part
        String regex = pattern
                .replaceAll("\\\\", "/")
                .replaceAll("%d", "(.*)");
        filePath = filePath
                .replaceAll("\\\\", "/");
        // find() allows a partial match, so a relative pattern can match the tail of an absolute
        // path.
        Matcher m = Pattern.compile(regex).matcher(filePath);
        if (m.find() && m.groupCount() > 0)
        {
            return m.group(1);
        }
       
        return "";	
    }

	/**
	 * Escapes are resolved before %d becomes '*', so "%%" never turns into a wildcard.
	 */
	private static String getFilterFromPattern(final String pattern, String dateEsc) {
		String filter = replaceFileNameEscapes(pattern);
		return filter.replaceAll("%d", "*");
	}

	/**
	 * Constructs the log file name from the supplied pattern: replaces the escape sequences %h, %t and %% with their actual values and any instances of slash '/' with file separators.
	 * 
	 * @param pattern
	 *            the log file name name.
	 * @return the log file name from the supplied name, with replaced escaped variables of %h, %t and %%
	 */
	private static String replaceFileNameEscapes(String pattern) {

		// The buffer is edited in place, and pos is moved past each inserted text so that text is
		// not scanned again.
		StringBuffer buf = new StringBuffer(pattern);
		int pos = 0;

		do {
			if (buf.charAt(pos) == '/') {
				String replaceWith = System.getProperty("file.separator");
				buf.replace(pos, pos + 1, replaceWith);
				pos = pos + replaceWith.length() - 1;
			}
			else if (buf.charAt(pos) == '%') {
				String replaceWith = null;

				// Only %h, %t and %% are replaced. Any other % sequence, including %d, is left as
				// is.
				switch (buf.charAt(pos + 1)) {
					case 'h':
						replaceWith = System.getProperty("user.home");
						break;

					case 't':
						replaceWith = System.getProperty("java.io.tmpdir");
						break;

					case '%':
						replaceWith = "%";
						break;

				}

				if (replaceWith != null) {
					buf.replace(pos, pos + 2, replaceWith);
					pos = pos + replaceWith.length() - 1;
				}
			}

			pos++;
		} while (pos < buf.length() - 1);

		return buf.toString();
	}

	/**
	 * A FileFilter that accepts file paths matching a pattern with * and ? wildcards.
	 */
	private final class WildCardFileFilter implements FileFilter {
		private String _pattern;

		public WildCardFileFilter(String pattern) {
			// Only '*' and '?' are translated. Other regex characters such as '.' keep their regex
			// meaning, so '.' matches any character.
			this._pattern = pattern.replace("*", ".*")
					.replace("?", ".")
					.replaceAll("\\\\", "/");
		}

		@Override
		public boolean accept(File file) {
            String fileName = file
					.getAbsolutePath()
					.replaceAll("\\\\", "/");
            // The regex is recompiled for every file, and find() matches anywhere in the absolute
            // path.
            return Pattern
					.compile(this._pattern)
					.matcher(fileName)
					.find();
		}
	}

	/**
	 * Close the current log file.
	 * 
	 * @exception SecurityException
	 *                if a security manager exists and if the caller does not have LoggingPermission("control").
	 */
	public synchronized void close() throws SecurityException {
		super.close();
	}

	// A metered stream is a subclass of OutputStream that
	// (a) forwards all its output to a target stream
	// (b) keeps track of how many bytes have been written
	private class MeteredStream extends OutputStream {
		OutputStream out;
		int written;

		MeteredStream(OutputStream out, int written) {
			this.out = out;
			this.written = written;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			written++;
		}

		@Override
		public void write(byte buff[]) throws IOException {
			out.write(buff);
			written += buff.length;
		}

		@Override
		public void write(byte buff[], int off, int len) throws IOException {
			out.write(buff, off, len);
			written += len;
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void close() throws IOException {
			out.close();
		}
	}

	/**
	 * Records the most recent exception it is given and discards the message and code.
	 */
	private static class InitializationErrorManager extends ErrorManager {

		Exception lastException;
		
		@Override
		public void error(String msg, Exception ex, int code) {
			lastException = ex;
		}
	}
}
