/*
 * Formats epoch-millisecond timestamps in the system zone and default locale as day labels,
 * 24-hour times and date keys. The two formatters return an empty string for zero or negative
 * input.
 */
package iris.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun formatDayLabel(epochMillis: Long): String {
    if (epochMillis <= 0L) return ""
    val zone = ZoneId.systemDefault()
    val instant = Instant.ofEpochMilli(epochMillis).atZone(zone)
    val now = Instant.now().atZone(zone)
    // The year is left out for dates within the current year.
    val pattern = if (instant.year == now.year) "d. MMMM" else "d. MMMM, yyyy"
    return DateTimeFormatter.ofPattern(pattern, Locale.getDefault()).format(instant)
}

fun formatTime(epochMillis: Long): String {
    if (epochMillis <= 0L) return ""
    return DateTimeFormatter
        .ofPattern("HH:mm", Locale.getDefault())
        .format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))
}

/**
 * The result has the form yyyy-MM-dd, with no guard on the input value.
 */
fun localDayKey(epochMillis: Long): String =
    Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate().toString()

fun nowMillis(): Long = System.currentTimeMillis()
