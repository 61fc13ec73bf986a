/*
 * Builds a diagnostic snapshot of the device and app, then turns it into readable text. collect
 * asks one private probe per topic for its key/value pairs, in a fixed order. Each probe runs
 * inside runCatching, so a probe that throws still leaves its section heading, with an empty list
 * of pairs. render then prints the sections in that same order. The probes share no state: each
 * one makes its own formatters and system-service handles, so collect can be called repeatedly and
 * its result passed straight to render.
 */
package ir.sybevex.mukabbir.record

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.Display
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Collects a snapshot of the device as named sections of key/value pairs.
 *
 * Every probe is wrapped in its own runCatching: one failure must never
 * wipe out the whole report.
 */
object DeviceSpecs {

    /**
     * The list holds the sections in the order they are added here, and render prints them in that
     * order. Every probe except time, device, os and cpu receives the application context rather
     * than the caller's context.
     */
    fun collect(context: Context): List<Pair<String, List<Pair<String, String>>>> {
        val ctx = context.applicationContext
        return buildList {
            add("time" to runCatching { timeSection() }.getOrDefault(emptyList()))
            add("device" to runCatching { deviceSection() }.getOrDefault(emptyList()))
            add("os" to runCatching { osSection() }.getOrDefault(emptyList()))
            add("app" to runCatching { appSection(ctx) }.getOrDefault(emptyList()))
            add("cpu" to runCatching { cpuSection() }.getOrDefault(emptyList()))
            add("memory" to runCatching { memorySection(ctx) }.getOrDefault(emptyList()))
            add("storage" to runCatching { storageSection(ctx) }.getOrDefault(emptyList()))
            add("display" to runCatching { displaySection(ctx) }.getOrDefault(emptyList()))
            add("battery" to runCatching { batterySection(ctx) }.getOrDefault(emptyList()))
            add("camera" to runCatching { cameraSection(ctx) }.getOrDefault(emptyList()))
            add("sensors" to runCatching { sensorSection(ctx) }.getOrDefault(emptyList()))
            add("network" to runCatching { networkSection(ctx) }.getOrDefault(emptyList()))
            add("location" to runCatching { locationSection(ctx) }.getOrDefault(emptyList()))
            add("locale" to runCatching { localeSection(ctx) }.getOrDefault(emptyList()))
        }
    }

    /** Serialises [sections] as plain "key = value" lines under "[section]" headings. */
    fun render(sections: List<Pair<String, List<Pair<String, String>>>>): String = buildString {
        // The title line comes first. Then each section gets a blank line and a "[name]" heading,
        // for example "[battery]" followed by "percent = 90".
        appendLine("=== Mukabbir device report ===")
        for ((name, props) in sections) {
            appendLine()
            appendLine("[$name]")
            for ((key, value) in props) {
                appendLine("$key = $value")
            }
        }
    }

    private fun timeSection(): List<Pair<String, String>> {
        // One timestamp feeds local, utc and epoch_ms, so all three describe the same instant in
        // different forms.
        val nowMs = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        val local = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(nowMs))
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(nowMs))
        // Calendar.MONTH counts from zero, so January arrives as 0 and is passed as 1. The stamp
        // is built from local-time calendar fields, not from UTC.
        val jalaliStamp = JalaliDate.stamp(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE)
        )
        // uptime_ms stops while the device is in deep sleep, but elapsed_realtime_ms keeps
        // counting. The gap between the two shows how long the device has slept since boot.
        return listOf(
            "local" to local,
            "local_jalali" to jalaliStamp,
            "utc" to utc,
            "epoch_ms" to nowMs.toString(),
            "timezone" to TimeZone.getDefault().id,
            "uptime_ms" to SystemClock.uptimeMillis().toString(),
            "elapsed_realtime_ms" to SystemClock.elapsedRealtime().toString()
        )
    }

    /**
     * These are static Build constants. build_time turns Build.TIME, in epoch milliseconds, into
     * device-local wall-clock time.
     */
    private fun deviceSection(): List<Pair<String, String>> = listOf(
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "brand" to Build.BRAND,
        "product" to Build.PRODUCT,
        "device" to Build.DEVICE,
        "board" to Build.BOARD,
        "hardware" to Build.HARDWARE,
        "bootloader" to Build.BOOTLOADER,
        "radio_version" to Build.getRadioVersion(),
        "fingerprint" to Build.FINGERPRINT,
        "build_id" to Build.ID,
        "build_time" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .format(Date(Build.TIME)),
        "build_tags" to Build.TAGS,
        "build_type" to Build.TYPE,
        "build_host" to "${Build.HOST}/${Build.USER}"
    )

    private fun osSection(): List<Pair<String, String>> = listOf(
        "android_release" to Build.VERSION.RELEASE,
        "sdk_int" to Build.VERSION.SDK_INT.toString(),
        "codename" to Build.VERSION.CODENAME,
        "security_patch" to Build.VERSION.SECURITY_PATCH,
        "base_os" to Build.VERSION.BASE_OS,
        "incremental" to Build.VERSION.INCREMENTAL
    )

    /**
     * If getPackageInfo throws, the whole section fails, and collect records "app" with no pairs.
     */
    private fun appSection(ctx: Context): List<Pair<String, String>> {
        val pm = ctx.packageManager
        val info = pm.getPackageInfo(ctx.packageName, 0)
        // From Android R the installer comes from getInstallSourceInfo; older releases use the
        // deprecated call. A throw or a null result both become "unknown".
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(ctx.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(ctx.packageName)
            }
        }.getOrNull() ?: "unknown"
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return listOf(
            "package" to ctx.packageName,
            "version_name" to info.versionName,
            "version_code" to info.longVersionCode.toString(),
            "debug_build" to (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0).toString(),
            "first_install" to fmt.format(Date(info.firstInstallTime)),
            "last_update" to fmt.format(Date(info.lastUpdateTime)),
            "installer" to installer
        )
    }

    /**
     * ABIs and core count come from the runtime and are always present. The two file reads each
     * have their own runCatching, so an unreadable file drops only its key.
     */
    private fun cpuSection(): List<Pair<String, String>> {
        val props = mutableListOf<Pair<String, String>>()
        props += "abis" to Build.SUPPORTED_ABIS.joinToString(",")
        props += "cores" to Runtime.getRuntime().availableProcessors().toString()
        runCatching {
            val info = File("/proc/cpuinfo").readText()
            // Only the first line starting with "model name" is used. If there is no such line,
            // model_name is left out.
            info.lineSequence()
                .firstOrNull { it.startsWith("model name") }
                ?.substringAfter(':')?.trim()
                ?.let { props += "model_name" to it }
        }
        runCatching {
            // The file holds kHz, and integer division truncates to MHz. For example, 1804800
            // becomes 1804.
            val maxFreqKhz = File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")
                .readText().trim().toLongOrNull()
            if (maxFreqKhz != null) props += "max_freq_mhz" to (maxFreqKhz / 1000).toString()
        }
        return props
    }

    private fun memorySection(ctx: Context): List<Pair<String, String>> {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // Converts bytes to whole mebibytes. For example, 2147483648 / 1048576 gives "2048 MB".
        fun mb(bytes: Long) = "%.0f MB".format(bytes / 1048576.0)
        return listOf(
            "total_ram" to mb(memInfo.totalMem),
            "available_ram" to mb(memInfo.availMem),
            "threshold" to mb(memInfo.threshold),
            "low_ram_device" to am.isLowRamDevice.toString(),
            "java_heap_max" to mb(Runtime.getRuntime().maxMemory())
        )
    }

    private fun storageSection(ctx: Context): List<Pair<String, String>> {
        fun mb(bytes: Long) = "%.0f MB".format(bytes / 1048576.0)
        val data = StatFs(Environment.getDataDirectory().path)
        // A null directory or one that does not exist is reported as "unavailable" instead of
        // running StatFs on a missing path.
        val recordingsDir = ctx.getExternalFilesDir("recordings")
        val recordingsFree = if (recordingsDir != null && recordingsDir.exists()) {
            val stat = StatFs(recordingsDir.path)
            mb(stat.availableBytes)
        } else {
            "unavailable"
        }
        return listOf(
            "internal_total" to mb(data.totalBytes),
            "internal_free" to mb(data.availableBytes),
            "recordings_dir_free" to recordingsFree
        )
    }

    private fun displaySection(ctx: Context): List<Pair<String, String>> {
        val metrics = ctx.resources.displayMetrics
        // If the DisplayManager or the default display is missing, refresh_hz falls back to 0 and
        // prints "0".
        val display = (ctx.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
        return listOf(
            "size_px" to "${metrics.widthPixels}x${metrics.heightPixels}",
            "density_dpi" to metrics.densityDpi.toString(),
            "refresh_hz" to "%.0f".format(display?.refreshRate ?: 0f)
        )
    }

    private fun batterySection(ctx: Context): List<Pair<String, String>> {
        // Registering with a null receiver only returns the current sticky battery intent and
        // leaves nothing registered. If no intent comes back, the section is empty.
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return emptyList()
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Example: level 45 with scale 50 gives 4500 / 50 = 90. A missing level or a zero scale
        // gives -1 instead of dividing by zero.
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else -1
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // Only a value that exactly matches one of the three constants is named. Zero, meaning
        // unplugged, and any other value are reported as "battery".
        val source = when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> "AC"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
            else -> "battery"
        }
        val health = when (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)) {
            BatteryManager.BATTERY_HEALTH_GOOD -> "good"
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> "overheat"
            BatteryManager.BATTERY_HEALTH_DEAD -> "dead"
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "over_voltage"
            else -> "unknown"
        }
        return listOf(
            "percent" to percent.toString(),
            "power_source" to source,
            "health" to health,
            "temperature_c" to (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0).toString(),
            "voltage_mv" to intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0).toString()
        )
    }

    private fun cameraSection(ctx: Context): List<Pair<String, String>> {
        val manager = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val props = mutableListOf<Pair<String, String>>()
        for (id in manager.cameraIdList) {
            // Each camera has its own runCatching, so one camera whose characteristics throw is
            // skipped and the rest are still listed.
            runCatching {
                val chars = manager.getCameraCharacteristics(id)
                val facing = when (chars.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "front"
                    CameraCharacteristics.LENS_FACING_BACK -> "back"
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
                    else -> "unknown"
                }
                val sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
                val orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION)
                // A missing pixel-array size prints "nullxnull" instead of failing the entry.
                props += "camera_$id" to "$facing, sensor=${sensorSize?.width}x${sensorSize?.height}, orientation=$orientation"
            }
        }
        // The placeholder appears both when there are no camera IDs and when every camera failed.
        if (props.isEmpty()) props += "camera" to "none accessible"
        return props
    }

    private fun sensorSection(ctx: Context): List<Pair<String, String>> {
        val manager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensors = manager.getSensorList(Sensor.TYPE_ALL)
        return listOf(
            "count" to sensors.size.toString(),
            "types" to sensors.joinToString(",") {
                "${it.stringType}@${it.vendor}".take(60)
            }
        )
    }

    private fun networkSection(ctx: Context): List<Pair<String, String>> {
        val props = mutableListOf<Pair<String, String>>()
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (tm != null) {
            // All three telephony reads share one runCatching. If a later read throws, keys
            // already added stay in the list and the rest are missing.
            runCatching {
                props += "network_operator" to (tm.networkOperatorName ?: "unknown")
                props += "phone_type" to tm.phoneType.toString()
                props += "sim_state" to tm.simState.toString()
            }
        }
        val wifi = ctx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifi != null) {
            // Wi-Fi is read outside the telephony block, so a telephony failure does not hide it.
            props += "wifi_enabled" to wifi.isWifiEnabled.toString()
        }
        return props
    }

    private fun locationSection(ctx: Context): List<Pair<String, String>> {
        // Either fine or coarse permission is enough. Without both, the section reports the reason
        // as its only pair instead of calling LocationManager.
        val granted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return listOf("last_known" to "permission not granted")
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val props = mutableListOf<Pair<String, String>>()
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER)) {
            // Each provider has its own runCatching, so a provider that throws or is absent does
            // not stop the others. A provider with no cached fix returns early and adds nothing.
            runCatching {
                val loc = lm.getLastKnownLocation(provider) ?: return@runCatching
                props += "last_known_$provider" to
                    "lat=${loc.latitude}, lon=${loc.longitude}, accuracy=${"%.0f".format(loc.accuracy)}m, at=${fmt.format(Date(loc.time))}"
            }
        }
        // The placeholder is added only when none of the three providers produced a fix.
        if (props.isEmpty()) props += "last_known" to "no fix yet"
        return props
    }

    private fun localeSection(ctx: Context): List<Pair<String, String>> {
        // Index 0 is the first locale in the current configuration's list.
        val locale = ctx.resources.configuration.getLocales()[0]
        return listOf(
            "language" to locale.language,
            "country" to locale.country,
            "is_rtl" to ctx.resources.configuration.layoutDirection.toString()
        )
    }
}
