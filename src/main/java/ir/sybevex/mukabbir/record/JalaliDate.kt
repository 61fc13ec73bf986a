package ir.sybevex.mukabbir.record

/**
 * Gregorian to Jalali (Persian solar) calendar conversion, by day count and the 33-year leap
 * cycle.
 */
object JalaliDate {

    /** Days before each Gregorian month in a common year. */
    private val DAYS_BEFORE = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)

    /** Jalali (year, month, day) of the Gregorian date [gy]-[gm]-[gd] (months 1-based). */
    fun fromGregorian(gy: Int, gm: Int, gd: Int): Triple<Int, Int, Int> {
        // Leap days up to this date count the current year's Feb 29 only once March is reached.
        val gy2 = if (gm > 2) gy + 1 else gy
        var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 +
            gd + DAYS_BEFORE[gm - 1]
        // 12053 days make 33 Jalali years, 1461 days make 4.
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += (days - 1) / 365
            days = (days - 1) % 365
        }
        // The first six months have 31 days, the next five 30, Esfand 29 or 30.
        return if (days < 186) Triple(jy, 1 + days / 31, 1 + days % 31)
        else Triple(jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30)
    }

    /** File-name-safe Jalali date and time, "yyyyMMdd-HHmm" with ASCII digits, e.g. "14040101-0930". */
    fun stamp(y: Int, m: Int, d: Int, h: Int, min: Int): String {
        val (jy, jm, jd) = fromGregorian(y, m, d)
        return "%04d%02d%02d-%02d%02d".format(java.util.Locale.US, jy, jm, jd, h, min)
    }
}
