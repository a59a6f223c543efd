/*
 * Static helpers for three jobs: converting between dp and pixels with the screen density, storing
 * one bookmarks object in the app-private file "bookmarks.txt" with Java serialization, and
 * turning a "yyyy-MM-dd HH:mm:ss" timestamp into a short Japanese relative-time label.
 * saveBookmarks writes the object that loadBookmarks reads back, so both must name the same file.
 */
package com.meldara;

import android.content.Context;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AppUtils {

    /**
     * Multiplies by the display density; for example 16dp at density 2.0 gives 32px.
     */
    public static float dpToPx(float dp, Context context){
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(int px,Context context){
        return  px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns null when the file is absent, unreadable or holds a class that cannot be found;
     * errors are only logged, so callers must check for null and cast the result themselves.
     */
    public static Object loadBookmarks(Context context) {
        Object obj = null;
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("bookmarks.txt"))) {
            obj = in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static String timeAgo(String dateStr) {
        LocalDateTime dateTime = LocalDateTime.parse(dateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        LocalDateTime  now = LocalDateTime.now();

        // Whole seconds from dateStr to now; a timestamp later than now gives a negative value,
        // which falls into the first branch.
        long offset = Duration.between(dateTime, now).getSeconds();
        String result;

        if (offset < 60) {
            result = offset + "秒前";
        } else if (offset < 3600) {
            result = offset / 60 + "分前";
        } else if (offset < 86400) {
            result = offset / 3600 + "時間前";
        } else if (offset < 86400 * 2) {
            result = offset / 86400 + "日前";
        } else {
            // Two days or more: the label switches from a relative count to month and day.
            result = dateTime.getMonthValue() + "月" + dateTime.getDayOfMonth() + "日";

            // The 年 prefix is added only when getYear() differs between the two values.
            if (dateTime.getYear() != now.getYear()) {
                result = dateTime.getYear() + "年" + result;
            }
        }

        return result;
    }

    /**
     * Opening the file with MODE_PRIVATE replaces any earlier contents; failures are only logged,
     * so callers get no signal.
     */
    public static void saveBookmarks(Context context, Serializable obj) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("bookmarks.txt", Context.MODE_PRIVATE));
            out.writeObject(obj);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
