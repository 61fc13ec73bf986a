package ir.sybevex.mukabbir.display

/** One answer from the interface walk; [pickLanAddress] reduces a list of these to the address. */
internal data class LanCandidate(val ifaceName: String, val address: String)
