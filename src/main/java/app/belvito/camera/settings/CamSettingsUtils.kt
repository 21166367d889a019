/*
 * Builds intents that lead the user to settings screens that affect background running: the
 * battery-optimization exemption, and a manufacturer-specific autostart or battery screen.
 * exemptionIntent calls exempt, so the exemption request is offered only when the app is not yet
 * exempt. oemIntent checks that a candidate screen resolves before returning it and otherwise
 * falls back to this app's details page.
 */
@file:JvmName("CamSettingsKt")

package app.belvito.camera.settings

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.util.Locale

@SuppressLint("BatteryLife")
fun exempt(context: Context): Boolean {
    // Below API 23 there is no battery optimization to ignore, so the app counts as exempt.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)
}

@SuppressLint("BatteryLife")
fun exemptionIntent(context: Context): Intent {
    // When the app is already exempt, or the release is older, the general settings screen is
    // returned instead of the request dialog.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !exempt(context)) {
        Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}")
        )
    } else {
        Intent(Settings.ACTION_SETTINGS)
    }
}

fun oemIntent(context: Context): Intent {
    // Lowercased with Locale.ROOT so the matching does not depend on the device language.
    val oemScreen = when (Build.MANUFACTURER.lowercase(Locale.ROOT)) {
        "xiaomi", "redmi" -> listOf("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity")

        "huawei", "honor" -> listOf("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity")

        "oppo", "realme", "oneplus" -> listOf("com.coloros.safecenter/.permission.startup.StartupAppListActivity")

        "vivo" -> listOf("com.vivo.permissionmanager/.activity.BgStartUpManagerActivity")

        "samsung" -> listOf("com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity")

        else -> emptyList()
    }.firstNotNullOfOrNull { candidate ->
        Intent().setComponent(ComponentName.unflattenFromString(candidate))
            .takeIf { it.resolveActivity(context.packageManager) != null }
    }
    // A candidate is kept only if some activity resolves it, so an unlisted manufacturer or a
    // missing screen leads to the app details page.
    return oemScreen
        ?: Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        )
}
