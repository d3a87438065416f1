/*
 * Keeps a shared set of package names in step with a multi-choice dialog. The clicked row index
 * picks a name from the parallel array; the name is added to the set when checked and removed when
 * unchecked.
 */
package app.proxy;

import android.content.DialogInterface;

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
    public final void onClick(DialogInterface dialogInterface, int which, boolean checked) {
        if (checked) selectedPackages.add(packageNames[which]); else selectedPackages.remove(packageNames[which]);
    }
}
