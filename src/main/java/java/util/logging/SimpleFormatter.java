/*
 * Formats a record as two lines: the record time with source class and method, then the level and
 * the text from formatMessage, each ending with LINE_SEPARATOR.
 */
package java.util.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleFormatter extends Formatter {
    public SimpleFormatter() {
    }

    @Override
    public String format(LogRecord record) {
        StringBuffer buffer = new StringBuffer();
        // A fresh formatter per call means concurrent calls share no date-format state.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy h:mm:ss aaa");
        String start = sdf.format(new Date(record.getMillis()));
        buffer.append(start + " ");
        buffer.append(record.getSourceClassName() + " ");
        buffer.append(((record.getSourceMethodName() == null) ? "":record.getSourceMethodName()));
        buffer.append(LINE_SEPARATOR);
        buffer.append(record.getLevel() + ": ");
        buffer.append(super.formatMessage(record));
        return buffer.toString() + LINE_SEPARATOR;
    }
}
