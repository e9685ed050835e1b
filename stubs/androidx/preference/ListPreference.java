// Stand-in for androidx.preference (served only as an AAR): see Preference.
package androidx.preference;

import android.content.Context;

public class ListPreference extends Preference {
    public ListPreference(Context context) {
        super(context);
    }
}
