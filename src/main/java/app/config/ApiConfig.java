/*
 * Holds request settings built once when the class loads: a query string whose fields are
 * hex-encoded, a base URL Base64-decoded from two joined pieces, and two feature flags.
 */
package app.config;

import android.util.Base64;

import com.dorteza.animex.android.utils.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ApiConfig {
    /**
     * Computed once at class load, so the year and date inside it stay fixed for the life of the
     * process.
     */
    public static String queryParams = buildQueryParams();
    public static String encodedConstant = "WmlVTUdYSHQ4MEVhM0Q4dVNNT2ZsQW1mN0N6SlJZaEI3RThrRzhCTWVoSThvZnA3YmlYSExKWHdENmRQRU1KSFRqVUI3cWVxWm95Y1o1eVRyd2JGb3RQN3VsTDZEQllmUTg3cGdWZmFiZ0dRQVAyZ3VUV011S0FLU3c4ZmZBc0djVkZ2MUU2eG9IYVJHVFlTZXdJYUZJSmxzbUtoQURQQjdMR1dxcjNlQTh4SVBBRmZJNHFWaVZEalk2WllGeVBvT1I1am1aemRacU1mUmZIUFI0aUNZZWI4ekVxT0VQSnFmaEJPZmNwdVNYNEN3M3ptcGxZd3p6V1V3SHZVWGRETDVLNG9VeXNqSDQ=";

    // The current year, the salt and today's GMT date are each passed through PreferenceUtils.toHexString.
    private static String buildQueryParams() {
        // The pattern writes year-month-day followed by the zone name; the formatter's zone is set
        // to GMT so the date does not follow the device's zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd z", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String gmtDate = formatter.format(Calendar.getInstance().getTime());

        return String.format(Locale.ENGLISH,"p1Zr70pqpd10mEpd=%s&sg=aCceEQCsQRnNdP6TlaTprJvgjfMgYBGSJMhhkyoOj2QeBhpJEa0A7oJXrerVENargc18rMepNPZWsQnCP1rzLjQIlBKfU5MjVqq4bUVzPCGU8T5t52VmRPUGrumM1g7rYMl3YGvzhXQt1WnTc8gpGGpew8n5NBlPJ0uWjoYBL7dZTcXfGIDctFlAj78z8itnP0gomDSR2PSJZsRLL&salt=%s&w01waZhzlQjo37tF2LJ3NuV355=true&mp1Zr70poqpdn10tmEhpd=%s",
                PreferenceUtils.toHexString(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).getBytes()),
                PreferenceUtils.toHexString("SALT_PLACEHOLDER".getBytes()),
                PreferenceUtils.toHexString(gmtDate.getBytes()));
    }

    public static String firstEncodedPart = "aHR0cHM6Ly9zMnZjLmFu";

    public static String secondEncodedPart = "aW1leC53N29ybGQuY29t";

    /**
     * Static field initializers run in textual order, so the two parts above must stay declared
     * before this line, or they would still be null when it runs.
     */
    public static String decodedValue = new String(Base64.decode(String.format(Locale.ENGLISH,"%s%s",firstEncodedPart,secondEncodedPart), Base64.DEFAULT));

    /** The API's base URL that every request starts with; set from decodedValue. */
    public static String BASE_URL = decodedValue;

    public static boolean adsEnabled = true;

    public static boolean trackingEnabled = true;

}
