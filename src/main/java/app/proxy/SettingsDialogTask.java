package app.proxy;

import com.nordevan.app.SettingsActivity;

/** 展示访问控制模式与应用包选择对话框。 */
public final class SettingsDialogTask implements Runnable {
    public final Object ui;
    public final int taskType;

    public SettingsDialogTask(int type, Object target) { this.taskType = type; this.ui = target; }

    @Override
    public final void run() { int mode = this.taskType; Object event = this.ui;
    switch (mode) {
                        case 0: { int btnBack = SettingsActivity.defaultMode;
                    // The options and values arrays must stay aligned by index. A stored routing
                    // value that is missing or unknown preselects index 0, "all".
                    SettingsActivity activity = (SettingsActivity)event; activity.getClass(); String[] options = {"允许所有应用", "仅允许选中的应用", "不允许选中的应用"}; String[] values = {"all", "only", "bypass"}; int defaultIndex = 0; java.util.concurrent.ExecutorService dq = ProxyConfig.singleExecutor; switch (activity.getSharedPreferences("app", android.content.Context.MODE_PRIVATE).getString("routing", "all")) {
                                        case "only": defaultIndex = 1; break;
                                        case "bypass": defaultIndex = 2; break; }
                    int finalSelectedIndex = defaultIndex; activity.activeDialog = (new android.app.AlertDialog.Builder(activity)).setTitle("访问控制模式").setSingleChoiceItems(options, finalSelectedIndex, new DialogChoiceListener(activity, values, 2)).setNegativeButton("取消", null).create(); activity.activeDialog.show(); break; }
                        case 1: { int btnBack = SettingsActivity.defaultMode;
                    // Launcher apps are sorted by label, excluding this app. The LinkedHashMap
                    // keeps the sorted order and merges packages with several launcher activities
                    // into one entry. The selection is a copy, so Cancel leaves the stored set
                    // unchanged. Saved packages that are no longer installed stay in it.
                    final SettingsActivity dialogActivity = (SettingsActivity) event; dialogActivity.getClass(); java.util.concurrent.ExecutorService executorQueue = ProxyConfig.singleExecutor; android.content.SharedPreferences prefsMain = dialogActivity.getSharedPreferences("app", android.content.Context.MODE_PRIVATE); java.util.Set<String> packages = prefsMain.getStringSet("routing_packages", new java.util.HashSet<>()); java.util.HashSet<String> selectedPackages = new java.util.HashSet<>(packages); java.util.List<android.content.pm.ResolveInfo> apps = dialogActivity.getPackageManager().queryIntentActivities(new android.content.Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER"), 0); java.util.Collections.sort(apps, new LabelComparator(dialogActivity)); java.util.LinkedHashMap<String,String> labelMap = new java.util.LinkedHashMap<>(); for (android.content.pm.ResolveInfo app : apps) { if (!dialogActivity.getPackageName().equals(app.activityInfo.packageName)) { labelMap.put(app.activityInfo.packageName, app.loadLabel(dialogActivity.getPackageManager()).toString()); }} String[] packageNames = labelMap.keySet().toArray(new String[0]); String[] displayItems = new String[packageNames.length]; boolean[] checked = new boolean[packageNames.length]; for (int appIndex = 0; appIndex < packageNames.length; appIndex++) { displayItems[appIndex] = labelMap.get(packageNames[appIndex]) + "\n" + packageNames[appIndex]; checked[appIndex] = selectedPackages.contains(packageNames[appIndex]); } dialogActivity.activeDialog = (new android.app.AlertDialog.Builder(dialogActivity)).setTitle("访问控制应用包列表").setMultiChoiceItems(displayItems, checked, new PackageChoiceListener(selectedPackages, packageNames)).setNegativeButton("取消", null).setPositiveButton("保存", new DialogChoiceListener(dialogActivity, selectedPackages, 1)).create(); dialogActivity.activeDialog.show(); break; }
                        // Any other type requires the target to be an UpdateChecker.
                        default: ((UpdateChecker)event).checkForUpdate(false); } } }
