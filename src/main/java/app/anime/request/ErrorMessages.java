package app.anime.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Turns a Volley failure into a message the user can read.
 */
public class ErrorMessages {

    public static Exception wrap(VolleyError error) {
        String message;
        if (error instanceof TimeoutError)
            message = "انتهت مهلة الاتصال بالخادم، حاول مرة أخرى";
        else if (error instanceof NoConnectionError)
            message = "تعذر الاتصال بالخادم، تحقق من اتصالك بالإنترنت";
        else if (error instanceof AuthFailureError)
            message = "رفض الخادم الطلب";
        else if (error instanceof ServerError)
            message = "حدث خطأ في الخادم" + (error.networkResponse != null ? " (" + error.networkResponse.statusCode + ")" : "");
        else if (error instanceof ParseError)
            message = "تعذرت قراءة رد الخادم";
        else
            message = "حدث خطأ في الشبكة";
        return new Exception(message, error);
    }
}
