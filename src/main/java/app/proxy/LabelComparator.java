/*
 * Sorts launcher entries alphabetically by their visible label, ignoring case, and uses the
 * settings activity's package manager to load the labels.
 */
package app.proxy;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.nordevan.app.SettingsActivity;

import java.util.Comparator;

/** 按应用标签排序（忽略大小写）。 */
public final class LabelComparator implements Comparator<ResolveInfo> {
    public final SettingsActivity activity;

    public LabelComparator(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int compare(ResolveInfo first, ResolveInfo second) {
        // Both labels are loaded again on every comparison, so sorting n entries loads labels
        // about n log n times.
        PackageManager packageManager = activity.getPackageManager();
        return first.loadLabel(packageManager).toString().compareToIgnoreCase(second.loadLabel(packageManager).toString());
    }
}
