/*
 * Maps the device's manufacturer and brand to one of a few brand tokens. For each token and
 * settings kind, it keeps an ordered list of intents, each naming an activity or an action, that
 * reach the vendor's autostart or background-running page. kinds() asks the same table which kinds
 * have any page, so the two always agree. open() launches the first page that starts without
 * throwing, and otherwise falls back to the app details screen. A device whose brand matches no
 * token has no pages.
 */
package in.qall.mobile.phone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Opens the OEM settings pages for autostart and background running.
 *
 * <p>kinds() -> the kinds that have pages on this device; open(activity, kind) -> tries each page,
 * then falls back to the app's details page.
 */
public final class OemSettings {

    private static final String TAG = "AcmeOem";

    public static final OemSettings INSTANCE = new OemSettings();

    private OemSettings() {}

    /** Lowercased manufacturer and brand, folded to one token per OEM family, or null. */
    public String brand() {
        // Both fields are joined with a space and lowercased in the root locale, so matching
        // ignores case and device locale. The checks run in order and the first match wins, which
        // decides the token when the string contains more than one name.
        String id = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (id.contains("vivo") || id.contains("iqoo")) return "vivo";
        if (id.contains("xiaomi") || id.contains("redmi") || id.contains("poco")) return "xiaomi";
        if (id.contains("honor")) return "honor";
        if (id.contains("huawei")) return "huawei";
        if (id.contains("oneplus")) return "oneplus";
        if (id.contains("oppo") || id.contains("realme")) return "oppo";
        if (id.contains("samsung")) return "samsung";
        return null;
    }

    /**
     * Builds an intent aimed at one package and class; if that activity doesn't exist,
     * startActivity throws and open moves on to the next one.
     */
    private Intent component(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    /** The settings pages to try, in order, for this brand and kind. */
    private List<Intent> candidates(Kind kind, String pkg) {
        // The brand is worked out again on every call, but it reads only Build fields, so it is
        // the same for the whole process.
        String brand = brand();
        if (brand == null) return Collections.emptyList();
        // A kind with no pages for a brand gets an empty list, so kinds() leaves it out and open()
        // goes straight to the fallback.
        switch (brand) {
            case "vivo" -> {
                return switch (kind) {
                    // The list order is the order open tries the pages, and the first one that
                    // starts ends the search.
                    case AUTOSTART -> CollectionsKt.listOf(new Intent[]{
                    new Intent("com.iqoo.secure.BGSTARTUPMANAGER"),
                    component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                    component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
                    component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")});
                    case BACKGROUND -> CollectionsKt.listOf(new Intent[]{
                    new Intent("com.vivo.abe.highpower.search.powermanageractivity"),
                    component("com.vivo.abe",
                            "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"),
                    component("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity")});
                };
            }
            case "xiaomi" -> {
                return switch (kind) {
                    case AUTOSTART -> CollectionsKt.listOf(
                            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    case BACKGROUND -> CollectionsKt.listOf(
                            component("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                                    // the page is given this app's package and label
                                    .putExtra("package_name", pkg).putExtra("package_label", "Acme"));
                };
            }
            case "huawei" -> {
                if (kind != Kind.AUTOSTART) return Collections.emptyList();
                return CollectionsKt.listOf(new Intent[]{
                        component("com.huawei.systemmanager",
                                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                        component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")});
            }
            case "honor" -> {
                if (kind != Kind.AUTOSTART) return Collections.emptyList();
                return CollectionsKt.listOf(component("com.hihonor.systemmanager",
                        "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            }
            case "oneplus" -> {
                return kind == Kind.AUTOSTART ? CollectionsKt.listOf(component("com.oneplus.security",
                        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")) : Collections.emptyList();
            }
            case "oppo" -> {
                if (kind != Kind.AUTOSTART) return Collections.emptyList();
                return CollectionsKt.listOf(new Intent[]{
                    component("com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                    component("com.coloros.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                    component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")});
            }
            case "samsung" -> {
                // For this token only the background kind has pages; both entries name the same
                // class under two different packages.
                return kind != Kind.BACKGROUND ? Collections.emptyList() : CollectionsKt.listOf(new Intent[]{
                        component("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
                        component("com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity")});
            }
            default -> {
                return Collections.emptyList();
            }
        }
    }

    /** The wire names of the kinds that have at least one page on this device. */
    public List<String> kinds() {
        List<Kind> available = new ArrayList<>();
        // Every Kind is tried here. The package string only goes into extras, so it doesn't change
        // which lists are empty.
        for (Kind kind : Kind.getEntries()) {
            if (!candidates(kind, "x").isEmpty()) {
                available.add(kind);
            }
        }
        // The output keeps enum order; for example, a device with only autostart pages gives
        // ["autostart"].
        List<String> wires = new ArrayList<>(available.size());
        for (Kind kind : available) {
            wires.add(kind.getWire());
        }
        return wires;
    }

    /** Tries each page of the kind, then the app's details page; true only when one of the kind's pages opened. */
    public boolean open(Activity activity, Kind kind) {
        String pkg = activity.getPackageName();
        for (Intent intent : candidates(kind, pkg)) {
            try {
                // Any exception from starting, such as no matching activity or a refused
                // permission, moves on to the next candidate.
                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // Logs the class name for intents that name an activity, and the action for
                // action-only ones.
                String component = intent.getComponent() != null
                        ? intent.getComponent().getClassName()
                        : intent.getAction();
                Log.i(TAG, "opened " + kind.getWire() + " settings: " + component);
                return true;
            } catch (Exception e) {
                // not available here; try the next one
            }
        }
        // Reached only when no candidate started. The app details page opens without the NEW_TASK
        // flag, and whether it opens does not change the false result.
        try {
            activity.startActivity(new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) {
            // nothing more to try
        }
        // Also false when the fallback page did open, so a caller can't tell that apart from
        // nothing opening.
        return false;
    }

    public enum Kind {
        AUTOSTART("autostart"),
        BACKGROUND("background");

        /**
         * Lists the constants in declaration order, and getEntries returns this same object every
         * time.
         */
        private static final EnumEntries<Kind> ENTRIES = EnumEntriesKt.enumEntries(values());

        /**
         * The wire name is the string that kinds() returns and that open() writes to the log.
         */
        private final String wire;

        Kind(String wire) {
            this.wire = wire;
        }

        public static EnumEntries<Kind> getEntries() {
            return ENTRIES;
        }

        public final String getWire() {
            return wire;
        }
    }
}
