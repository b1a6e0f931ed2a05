package rightstext;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Texts of the licence status: string resources and dates in the user's date and time format.
 */
public final class Phrase {
    public final Context context;

    public Phrase(Context context) {
        this.context = context;
    }

    public static List<String> asList(String[] texts) {
        return Arrays.asList(texts);
    }

    public String text(int resId, Object... args) {
        return context.getString(resId, args);
    }

    public String dateTime(long millis) {
        Date date = new Date(millis);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
