// Stand-in for the Glnk (Goolink) P2P SDK's date helper; dates are "yyyy-MM-dd HH:mm:ss".
package glnk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /** Null when the text is no such date. */
    public static Date getDateFromString(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getDateOfString() {
        return format().format(new Date());
    }
}
