package app.proxy;

import android.content.DialogInterface;

import com.nordevan.app.SettingsActivity;

import java.util.HashSet;

/** 把勾选状态同步到选中的包名集合。 */
public final class PackageChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final String[] packageNames;
    public final HashSet<String> selectedPackages;

    public PackageChoiceListener(HashSet<String> selected, String[] packages) {
        this.selectedPackages = selected;
        this.packageNames = packages;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean value) {
        int splashResId = SettingsActivity.defaultMode;
        HashSet<String> set = this.selectedPackages; String[] names = this.packageNames;
        if (value) set.add(names[which]); else set.remove(names[which]);
    }
}
