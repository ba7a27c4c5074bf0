package com.dorteza.animex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dorteza.animex.android.gp2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Utility class providing helper for date and time operations.
 */
public class DateTimeHelper {

    /**
     * Calculates elapsed time between the current time and a given date string indicating a past point.
     * @param dateTime - {@link String} representation of a date in the format 'yyyy:MM:dd HH:mm:ss' (e.g., '1997:07:16 19:20:30').
     * @param inMinutes - {@link Boolean} indicating whether the elapsed time is to be returned in minutes.
     * @param inHours - {@link Boolean} indicating whether the elapsed time is to be returned in hours.
     * @param inDays - {@link Boolean} indicating whether the elapsed time is to be returned in days.
     * @return {@link Long} representing the calculated elapsed time. Returns 0 if the given date is null, empty, no unit is selected, or if a {@link ParseException} occurs.
     */
    public static long getElapsedTime(String dateTime, boolean inMinutes, boolean inHours, boolean inDays) {
        // A null or empty date returns 0 before any parsing, the same result as a parse failure or
        // no unit selected.
        if (dateTime == null || dateTime.isEmpty())
            return 0;

        long elapsed = 0;
        // The same pattern formats the current time and parses the argument, so both dates are
        // read in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        // Formatting now and parsing it back drops the milliseconds, so the difference is measured
        // in whole seconds on both sides.
        String currentTimestamp = sdf.format(Calendar.getInstance().getTime());
        Date past_date;
        try {
            past_date = sdf.parse(dateTime);
            Date now_date = sdf.parse(currentTimestamp);
            // This is negative when the given date lies in the future. TimeUnit.convert truncates,
            // so 119,000 ms becomes 1 minute.
            long millis = now_date.getTime() - past_date.getTime();
            // Only the first true flag counts: minutes win over hours, and hours win over days.
            if (inMinutes) {
                elapsed = TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS);
            }
            else if(inHours) {
                elapsed = TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
            } else if (inDays) {
                elapsed = TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
            }
        } catch (ParseException e) {
            // A parse failure leaves the result at 0, so callers see the same value as for no
            // elapsed time.
            e.printStackTrace();
        }
        return elapsed;
    }

    /**
     * Returns a localized {@link String} representation of a given content or media type.
     * @param type - {@link String} representation of the type.
     * @param includeSeries - Whether the "tv" and "anime" types are to be localized as series; if false, null is returned for them.
     * @return {@link String}, or the given type if it matches none of the known ones.
     */
    public static String localizeType(Context context, String type, boolean includeSeries) {
        if (type == null) return null;
        // Matching ignores case. An unmatched type is returned unchanged, in its original case.
        switch (type.toLowerCase()) {
            case "tv":
            case "anime":
                // When includeSeries is false, both series spellings map to null so callers can
                // omit the label.
                type = includeSeries ? context.getString(R.string.series) : null;
                break;
            case "ova":
                type = context.getString(R.string.ova);
                break;
            case "ona":
                type = context.getString(R.string.ona);
                break;
            case "special":
            // Both spellings map to the same localized string.
            case "especially":
                type = context.getString(R.string.especially);
                break;
            case "movie":
                type = context.getString(R.string.movie);
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Returns the current time.
     * @param inUTCLocale - {@link Boolean} indicating whether the time is to be formatted in GMT, with the zone appended.
     * @return {@link String}.
     */
    public static String getCurrentTimestamp(boolean inUTCLocale) {
        String pattern = "yyyy:MM:dd HH:mm:ss";
        // The " z" suffix appends the zone name. Without the flag the default zone is used and no
        // zone is written, which is the form getElapsedTime and timeAgo(false) parse.
        if (inUTCLocale)
            pattern += " z";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        if (inUTCLocale)
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Returns the current year.
     * @return {@link Integer}.
     */
    public static int getCurrentYear() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        Calendar calendar = Calendar.getInstance();
        // The Calendar year is the fallback and is kept if the formatted year cannot be parsed.
        // Both use the default time zone.
        int year = calendar.get(Calendar.YEAR);
        try {
            year = Integer.parseInt(sdf.format(calendar.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return year;
    }

    /**
     * Calculates and returns a localized {@link String} representation of the number of minutes, hours, days, weeks, months or years passed since a given point in time.
     * @param timestamp - The starting point in time. Format is 'yyyy:MM:dd HH:mm:ss' (e.g., '1997:07:16 19:20:30').
     * @param inUTCLocale - {@link Boolean} indicating whether the time is to be handled in GMT.
     *                    Thereby, the {@code timestamp} argument provided is expected to match (i.e., the pattern is changed to: 'yyyy:MM:dd HH:mm:ss z').
     * @return {@link String}.
     */
    public static String timeAgo(Context context, String timestamp, boolean inUTCLocale) {
        int days = 0;
        int weeks;
        int months;
        int years;
        long millis = 0;
        String pattern = "yyyy:MM:dd HH:mm:ss";
        if (inUTCLocale)
            pattern += " z";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        if (inUTCLocale)
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The current time goes through the same pattern and zone as the argument, so both dates
        // are interpreted identically and lose their milliseconds.
        String currentTimestamp = sdf.format(Calendar.getInstance().getTime());
        Date past_date;
        try {
            past_date = sdf.parse(timestamp);
            Date now_date = sdf.parse(currentTimestamp);
            millis = now_date.getTime() - past_date.getTime();
            days = (int) TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Calendar units are approximated as 365-day years, 30-day months and 7-day weeks. For
        // example, 400 days gives years 1, months 13 and weeks 57; years is checked first, so the
        // text says one year.
        years = days / 365;
        months = days / 30;
        weeks = days / 7;
        // Under one day, hours are checked before minutes. For example, 90 minutes gives hours 1
        // and the one-hour string.
        if (days == 0) {
            long hours = TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
            long minutes = TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS);
            int res_id = R.string.now;
            if (hours != 0) {
                if (hours == 1) {
                    res_id = R.string.an_hour_ago;
                } else if (hours == 2) {
                    res_id = R.string.two_hour_ago;
                } else {
                    // Counts from 3 to 10 use unknown_hours_ago and counts above 10 use
                    // unknown_hour_ago. Both strings must contain the %h placeholder.
                    res_id = R.string.unknown_hours_ago;
                    if (hours > 10)
                        res_id = R.string.unknown_hour_ago;
                    return context.getString(res_id).replace("%h", String.valueOf(hours));
                }
            } else if (minutes == 0) {
                res_id = R.string.now;
            }  else if (minutes == 1) {
                res_id = R.string.minute_ago;
            } else if (minutes == 2) {
                res_id = R.string.two_minutes_ago;
            } else {
                // Counts from 3 to 10 use unknown_minutes_ago and counts above 10 use
                // unknown_minute_ago. Both strings must contain %m.
                res_id = R.string.unknown_minutes_ago;
                if (minutes > 10)
                    res_id = R.string.unknown_minute_ago;
                return context.getString(res_id).replace("%m", String.valueOf(minutes));
            }
            return context.getString(res_id);
        } else {
            if (days < 7) {
                // This branch is reached for 1 to 6 days. Counts from 3 to 6 are substituted into
                // the %d placeholder.
                int res_id = R.string.unknown_days_ago;
                if (days == 1) {
                    res_id = R.string.day_ago;
                } else if (days == 2) {
                    res_id = R.string.two_days_ago;
                } else {
                    return context.getString(res_id).replace("%d", String.valueOf(days));
                }
                return context.getString(res_id);
            } else if (years > 0) {
                // Counts from 3 to 9 use unknown_years_ago and counts of 10 and up use
                // unknown_year_ago, each with %y.
                int res_id = R.string.unknown_year_ago;
                if (years == 1) {
                    res_id = R.string.year_ago;
                } else if (years == 2) {
                    res_id = R.string.two_year_ago;
                } else {
                    if (years < 10)
                        res_id = R.string.unknown_years_ago;
                    return context.getString(res_id).replace("%y", String.valueOf(years));
                }
                return context.getString(res_id);
            } else if (months > 0) {
                // This is reached for 30 to 364 days, so months is 1 to 12 here; 10 to 12 use
                // unknown_month_ago. The placeholder is %m, the same one the minute strings use.
                int res_id = R.string.unknown_month_ago;
                if (months == 1) {
                    res_id = R.string.month_ago;
                } else if (months == 2) {
                    res_id = R.string.two_months_ago;
                } else {
                    if (months < 10)
                        res_id = R.string.unknown_months_ago;
                    return context.getString(res_id).replace("%m", String.valueOf(months));
                }
                return context.getString(res_id);
            } else if (weeks > 0) {
                // This is reached only for 7 to 29 days, so weeks is 1 to 4 here.
                int res_id = R.string.unknown_week_ago;
                if (weeks == 1) {
                    res_id = R.string.week_ago;
                } else if (weeks == 2) {
                    res_id = R.string.two_weeks_ago;
                } else {
                    if (weeks < 10)
                        res_id = R.string.unknown_weeks_ago;
                    return context.getString(res_id).replace("%w", String.valueOf(weeks));
                }
                return context.getString(res_id);
            }
        }
        return "";
    }

    /**
     * Hides the soft keyboard.
     * @param context - {@link Context} within which the keyboard is to be dismissed.
     * @param view - {@link EditText} to use for dismissing the keyboard.
     */
    public static void hideKeyboard(Context context, EditText view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The call uses the field's window token, so the field must be attached to a window for it
        // to act.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Checks if a launcher process exists for the specified process name.
     * @param context - The {@link Context} in which process info is to be retrieved.
     * @return {@link Boolean}.
     */
    public static boolean hasLauncherProcess(Context context, String processName) {
        PackageManager pm = context.getPackageManager();

        // Only apps exposing a MAIN/LAUNCHER activity are queried, so processes of apps without
        // one never match.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // On newer Android versions the result only includes packages visible to this app.
        List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);

        boolean status = false;
        for (ResolveInfo info : appList) {
            // The process name must match exactly; the first match ends the loop.
            if (info.activityInfo.applicationInfo.processName.equals(processName)) {
                status = true; break;
            }
        }

        return status;
    }

    /**
     * Opens the Google Play Store page of the given app, in the Play Store app or the browser.
     * @param context - Application {@link Context}.
     * @param packageName - The identifier of the application.
     */
    public static void openPlayStore(Context context, String packageName) {
        try {
            String url = "https://play.google.com/store/apps/details?id=" + packageName;
            Uri uri = Uri.parse(url);
            // ACTION_VIEW on the https details link lets the system pick the Play Store app or a
            // browser, whichever handles it.
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(uri);
            // Outside an activity, as with the application context, the page needs a task of its own.
            if (!(context instanceof Activity))
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        } catch (Exception e) {
            // Any failure to start an activity, such as when nothing handles the link, shows an
            // error toast instead of propagating.
            ToastUtils.error(context, context.getString(R.string.you_do_not_have_browser)).show();
        }
    }

    /**
     * Shows the soft keyboard.
     * @param context - {@link Context} within which the keyboard is to be shown.
     * @param view - {@link EditText} to use for showing the keyboard.
     */
    public static void showKeyboard(Context context, EditText view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a request; the view normally needs focus for the keyboard to
        // appear.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
