// Stand-in for androidx.preference (served only as an AAR whose classes need its generated R):
// the members that app.security.CacheSpec calls.
package androidx.preference;

import android.content.Context;

public class Preference {
    private final Context context;

    public Preference(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
