// Stand-in for the device's id service: always supported; the id is a random UUID kept for the process.
package ouid;

import android.content.Context;

import java.util.UUID;

public class OuidClient {

    private static final String ID = UUID.randomUUID().toString();

    public static class Holder {
        public static final OuidClient INSTANCE = new OuidClient();
    }

    public boolean isSupported(Context context) {
        return true;
    }

    public String getId(Context context, String type) {
        return ID;
    }
}
