package logs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One log line a record: date, level and message.
 */
public class LogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        // A new SimpleDateFormat each call, as that class is not thread-safe; each line ends with
        // the platform separator.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(record.getMillis())) + " " + record.getLevel() + " " + formatMessage(record) + System.lineSeparator();
    }
}
