package app.proxy;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.nordevan.app.SettingsActivity;

import java.util.Comparator;

/** 按应用标签排序（忽略大小写）。 */
public final class LabelComparator implements Comparator {
    public final SettingsActivity ui;

    public LabelComparator(SettingsActivity activity) { this.ui = activity; }

    @Override
    public final int compare(Object s1, Object s2) { int splashResId = SettingsActivity.defaultMode; ResolveInfo a1 = (ResolveInfo) s1, a2 = (ResolveInfo) s2; final Context context = this.ui;
                    // Labels are loaded again on every comparison, so sorting n apps loads about n
                    // log n labels. The ordering ignores case.
                    return a1.loadLabel( context.getPackageManager() ).toString().compareToIgnoreCase(a2.loadLabel( context.getPackageManager()).toString()); }
}
