/*
 * Tagged logger that writes each message to logcat and to an in-memory buffer holding the last
 * 1000 lines from all instances; getLogDump writes that buffer to a file.
 */
package unified.vpn.sdk;

import android.util.*;

import java.io.*;
import java.util.*;

public class Logger {
    static final ArrayDeque<String> LINES = new ArrayDeque<>();
    final String tag;

    private Logger(String tag) {
	this.tag = tag;
    }

    public static Logger create(String tag) {
	return new Logger(tag);
    }

    public void verbose(String format, Object... args) {
	log(Log.VERBOSE, format, args);
    }

    public void debug(String format, Object... args) {
	log(Log.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
	log(Log.INFO, format, args);
    }

    public void warning(String format, Object... args) {
	log(Log.WARN, format, args);
    }

    public void error(String format, Object... args) {
	log(Log.ERROR, format, args);
    }

    public void error(Throwable e) {
	// The trace goes in as an argument to %s so that any percent signs in it aren't read as format
	// codes.
	log(Log.ERROR, "%s", Log.getStackTraceString(e));
    }

    private void log(int priority, String format, Object... args) {
	// Locale.US keeps number formatting the same on every device.
	String message = String.format(Locale.US, format, args);
	Log.println(priority, tag, message);
	synchronized (LINES) {
	    // At 1000 lines the oldest is dropped first, so the 1001st message evicts the first.
	    if (LINES.size() == 1000) {
		LINES.removeFirst();
	    }
	    LINES.addLast(tag + ": " + message);
	}
    }

    public File getLogDump(File dir) {
	// Overwrites log.txt in dir each time, and returns null when writing fails.
	File file = new File(dir, "log.txt");
	try (FileWriter writer = new FileWriter(file)) {
	    synchronized (LINES) {
		writer.write(String.join("\n", LINES));
	    }
	    return file;
	} catch (IOException e) {
	    return null;
	}
    }
}
