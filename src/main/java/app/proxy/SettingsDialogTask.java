/*
 * Builds settings dialogs by type. Type 0 offers the routing mode (all, only, bypass) as a single
 * choice. Type 1 lists launcher apps as a checklist that edits the routing package set. Any other
 * type runs an update check. Each dialog is stored in the activity's activeDialog before it is
 * shown. Results go to DialogChoiceListener, which receives the mode value array in type 0 and the
 * working package set in type 1.
 */
package app.proxy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.nordevan.app.SettingsActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/** 展示访问控制模式与应用包选择对话框。 */
public final class SettingsDialogTask implements Runnable {
    public final Object target;
    public final int taskType;

    public SettingsDialogTask(int type, Object target) {
        this.taskType = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                SettingsActivity activity = (SettingsActivity) target;
                String[] options = {"允许所有应用", "仅允许选中的应用", "不允许选中的应用"};
                String[] values = {"all", "only", "bypass"};
                // The index lines up with both arrays; a missing or unknown "routing" value stays
                // at index 0, which is "all".
                int selectedIndex = 0;
                switch (activity.getSharedPreferences("app", Context.MODE_PRIVATE).getString("routing", "all")) {
                    case "only": selectedIndex = 1; break;
                    case "bypass": selectedIndex = 2; break;
                }
                activity.activeDialog = new AlertDialog.Builder(activity)
                        .setTitle("访问控制模式")
                        .setSingleChoiceItems(options, selectedIndex, new DialogChoiceListener(activity, values, 2))
                        .setNegativeButton("取消", null)
                        .create();
                activity.activeDialog.show();
                break;
            }
            case 1: {
                final SettingsActivity dialogActivity = (SettingsActivity) target;
                SharedPreferences prefsMain = dialogActivity.getSharedPreferences("app", Context.MODE_PRIVATE);
                Set<String> packages = prefsMain.getStringSet("routing_packages", new HashSet<>());
                // The set returned by getStringSet must not be modified, so toggles go to this
                // copy instead.
                HashSet<String> selectedPackages = new HashSet<>(packages);
                List<ResolveInfo> apps = dialogActivity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
                // Sorting happens before the map is filled, so the map's insertion order keeps the
                // labels in alphabetical order.
                Collections.sort(apps, new LabelComparator(dialogActivity));
                LinkedHashMap<String, String> labelMap = new LinkedHashMap<>();
                for (ResolveInfo app : apps) {
                    // This app is left out. A package with several launcher activities appears
                    // once, keeping its first position but the label of the last entry seen.
                    if (!dialogActivity.getPackageName().equals(app.activityInfo.packageName)) {
                        labelMap.put(app.activityInfo.packageName, app.loadLabel(dialogActivity.getPackageManager()).toString());
                    }
                }
                String[] packageNames = labelMap.keySet().toArray(new String[0]);
                String[] displayItems = new String[packageNames.length];
                boolean[] checked = new boolean[packageNames.length];
                for (int appIndex = 0; appIndex < packageNames.length; appIndex++) {
                    // Each row shows the label, then the package name on a second line; rows start
                    // checked for packages already in the saved set.
                    displayItems[appIndex] = labelMap.get(packageNames[appIndex]) + "\n" + packageNames[appIndex];
                    checked[appIndex] = selectedPackages.contains(packageNames[appIndex]);
                }
                dialogActivity.activeDialog = new AlertDialog.Builder(dialogActivity)
                        .setTitle("访问控制应用包列表")
                        .setMultiChoiceItems(displayItems, checked, new PackageChoiceListener(selectedPackages, packageNames))
                        .setNegativeButton("取消", null)
                        .setPositiveButton("保存", new DialogChoiceListener(dialogActivity, selectedPackages, 1))
                        .create();
                dialogActivity.activeDialog.show();
                break;
            }
            // Any other type requires the target to be an UpdateChecker.
            default:
                ((UpdateChecker) target).checkForUpdate(false);
        }
    }
}
