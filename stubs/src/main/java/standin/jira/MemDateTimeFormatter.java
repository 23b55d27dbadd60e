// Stand-in Jira: date formatting. Styles: DATE_PICKER "d/MMM/yy", ISO_8601_DATE "yyyy-MM-dd", none "dd/MMM/yy h:mm a";
// English, the JVM's time zone. parse throws IllegalArgumentException when the text does not have the style's form
// (as Jira's formatter does; the plug-in tries ISO first and falls back to the date picker form on any exception).
// Also DatePickerConverter (getTimestamp throws FieldValidationException) and DateTimeFormatterFactory.
package standin.jira;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.customfields.converters.DatePickerConverter;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class MemDateTimeFormatter implements DateTimeFormatter, DateTimeFormatterFactory, DatePickerConverter {
    private final DateTimeStyle style;

    public MemDateTimeFormatter() { this(null); }
    private MemDateTimeFormatter(DateTimeStyle style) { this.style = style; }

    /**
     * These patterns are fixed here, whereas Jira takes them from its configured date formats.
     */
    public static String pattern(DateTimeStyle style) {
        if (style == DateTimeStyle.DATE_PICKER) return "d/MMM/yy";
        if (style == DateTimeStyle.ISO_8601_DATE) return "yyyy-MM-dd";
        return "dd/MMM/yy h:mm a";
    }

    private SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat(pattern(style), Locale.ENGLISH);
        f.setLenient(false);
        f.setTimeZone(TimeZone.getDefault());
        return f;
    }

    /**
     * This returns the same formatter, with no user time zone or locale applied, unlike Jira.
     */
    @Override public DateTimeFormatter forLoggedInUser() { return this; }
    @Override public DateTimeFormatter withStyle(DateTimeStyle style) { return new MemDateTimeFormatter(style); }

    @Override public String format(Date date) {
        if (date == null) throw new IllegalArgumentException("date must not be null");
        return format().format(date);
    }

    @Override public Date parse(String text) {
        if (text == null) throw new IllegalArgumentException("text must not be null");
        String t = text.trim();
        ParsePosition pos = new ParsePosition(0);
        Date d = format().parse(t, pos);
        if (d == null || pos.getIndex() != t.length() || pos.getErrorIndex() >= 0)
            throw new IllegalArgumentException("Cannot parse '" + text + "' with the pattern '" + pattern(style) + "'");
        return d;
    }

    // ---- DatePickerConverter

    @Override public String getString(Date date) { return date == null ? null : withStyle(DateTimeStyle.DATE_PICKER).format(date); }

    @Override public Timestamp getTimestamp(String text) throws FieldValidationException {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return new Timestamp(withStyle(DateTimeStyle.DATE_PICKER).parse(text).getTime());
        } catch (IllegalArgumentException e) {
            throw new FieldValidationException("Invalid date format. Please enter the date in the format \"" + pattern(DateTimeStyle.DATE_PICKER) + "\".");
        }
    }

    // ---- DateTimeFormatterFactory

    public DateTimeFormatter formatter() { return new MemDateTimeFormatter(); }

    @Override public String toString() { return "DateTimeFormatter[" + pattern(style) + "]"; }
}
