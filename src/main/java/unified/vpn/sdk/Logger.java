package unified.vpn.sdk;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public class Logger {
    private static final int MAX_LINES = 1000;
    private static final Deque<String> LINES = new ArrayDeque<>();
    private final String tag;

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
	log(Log.ERROR, "%s", Log.getStackTraceString(e));
    }

    private void log(int priority, String format, Object... args) {
	String message = String.format(Locale.US, format, args);
	Log.println(priority, tag, message);
	synchronized (LINES) {
	    if (LINES.size() == MAX_LINES) {
		LINES.removeFirst();
	    }
	    LINES.addLast(tag + ": " + message);
	}
    }

    @Nullable public File getLogDump(File dir) {
	File file = new File(dir, "log_dump.txt");
	try (Writer writer = new FileWriter(file)) {
	    synchronized (LINES) {
		for (String line : LINES) {
		    writer.write(line + "\n");
		}
	    }
	    return file;
	} catch (IOException e) {
	    return null;
	}
    }
}
