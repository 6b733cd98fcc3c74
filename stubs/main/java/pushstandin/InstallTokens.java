// Part of the vendor push SDK stand-ins: the token each vendor's service issues to this app
// install, kept in the app's preferences, so the same install always gets the same token.
package pushstandin;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public final class InstallTokens {
    private static final String PREFS = "push_standin_tokens";

    private InstallTokens() {}

    /** The vendor's token for this install, issued on first use as the vendor prefix and a UUID. */
    public static synchronized String issue(Context context, String vendor) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(vendor, null);
        if (token == null) {
            token = vendor + "_" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(vendor, token).commit();
        }
        return token;
    }

    /** The vendor's token for this install, or null before one was issued. */
    public static synchronized String find(Context context, String vendor) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(vendor, null);
    }
}
