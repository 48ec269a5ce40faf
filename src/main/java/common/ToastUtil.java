package common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toasts from code that holds no context; init hands it the application context.
 */
public class ToastUtil {
    private static Context context;

    public static void init(Context context) {
        ToastUtil.context = context.getApplicationContext();
    }

    public static void show(String msg) {
        if (context != null && !TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
