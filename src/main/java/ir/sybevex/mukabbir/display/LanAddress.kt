package ir.sybevex.mukabbir.display

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

/** Wi-Fi station and hotspot interfaces, preferred as the address viewers can reach. */
private fun isPreferredInterface(name: String): Boolean {
    val lower = name.lowercase()
    return lower.startsWith("wlan") || lower.startsWith("ap") || lower.startsWith("swlan")
}

/** Cellular, tunnel and dummy interfaces, which a viewer on the LAN cannot reach. */
private fun isExcludedInterface(name: String): Boolean {
    val lower = name.lowercase()
    return lower.startsWith("rmnet")
        || lower.startsWith("ccmni")
        || lower.startsWith("pdp")
        || lower.startsWith("v4-")
        || lower.startsWith("tun")
        || lower.startsWith("dummy")
}

/** Prefers a Wi-Fi or hotspot address, else the first one not on an excluded interface. */
internal fun pickLanAddress(all: List<LanCandidate>): String? {
    // Exclusion is applied first. Among the remaining candidates, enumeration order breaks ties.
    val candidates = all.filterNot { isExcludedInterface(it.ifaceName) }
    return (candidates.firstOrNull { isPreferredInterface(it.ifaceName) }
        ?: candidates.firstOrNull())?.address
}

/** This device's site-local IPv4 address for the screen's URL, or null when there is none. */
fun lanAddress(): String? {
    return try {
        val found = buildList {
            // A null enumeration yields an empty list, which gives a null address.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return@buildList
            for (networkInterface in interfaces) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    // Site-local here means the 10/8, 172.16/12 or 192.168/16 ranges.
                    if (address is Inet4Address && address.isSiteLocalAddress) {
                        val host = address.hostAddress ?: continue
                        add(LanCandidate(networkInterface.name, host))
                    }
                }
            }
        }
        pickLanAddress(found)
    } catch (_: SocketException) {
        null
    }
}

/**
 * Null when there is no LAN address, so there is no URL to show.
 */
fun displayUrl(port: Int): String? = lanAddress()?.let { "http://$it:$port" }
