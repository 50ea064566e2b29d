/*
 * Lets the user pick a local date and then a time, in two Material 3 dialogs, limited by an
 * optional interval and an optional set of allowed days. The date picker works with UTC midnights,
 * so utcDay and localTime convert between a local moment and the picker's day to keep the chosen
 * calendar day from shifting by the zone offset.
 */
package com.pelrafen.an4.ui.utils

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.model.archive.TimeInterval
import java.util.Calendar
import java.util.TimeZone

private val UTC = TimeZone.getTimeZone("UTC")

/** The date picker's day (UTC midnight) of a local moment. */
private fun utcDay(local: Long): Long {
    // Reads the local date and clears all fields before setting it, which gives exactly UTC
    // midnight. In a UTC+3 zone, 01:30 local on day D is 22:30 UTC the day before, yet the result
    // is midnight of D.
    val l = Calendar.getInstance().apply { timeInMillis = local }
    return Calendar.getInstance(UTC).apply {
        clear()
        set(l.get(Calendar.YEAR), l.get(Calendar.MONTH), l.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
}

/** The local moment of [hour]:[minute] on the date picker's [utcDay]. */
private fun localTime(utcDay: Long, hour: Int, minute: Int): Long {
    val u = Calendar.getInstance(UTC).apply { timeInMillis = utcDay }
    return Calendar.getInstance().apply {
        clear()
        set(u.get(Calendar.YEAR), u.get(Calendar.MONTH), u.get(Calendar.DAY_OF_MONTH), hour, minute)
    }.timeInMillis
}

/**
 * Picks a day, then a time of day, starting at [time] (or [current]). Days outside [allowedRange]
 * (or [interval]) and, when [allowedDays] is not empty, days without an entry there cannot be picked;
 * the result is kept within the range. [onSelected] (or [onChange]) gets it; cancelling calls [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MaterialDateTimePicker(
    time: Long = System.currentTimeMillis(),
    allowedRange: TimeInterval = TimeInterval(),
    allowedDays: List<Long> = emptyList(),
    onDismiss: () -> Unit = {},
    onSelected: (Long) -> Unit = {},
    current: Long = time,
    interval: TimeInterval = allowedRange,
    onChange: (Long) -> Unit = onSelected,
) {
    // Null during the date step; the confirmed day's UTC midnight switches the dialog to the time
    // step.
    var day by remember { mutableStateOf<Long?>(null) }
    val ok = @Composable { Text(stringResource(android.R.string.ok)) }
    val cancel = @Composable { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    // A local copy lets the delegated var be smart-cast below.
    val picked = day
    if (picked == null) {
        // Allowed days become UTC midnights so they match the picker's dates exactly.
        val days = remember(allowedDays) { allowedDays.map(::utcDay).toSet() }
        val state = rememberDatePickerState(utcDay(current), selectableDates = object : SelectableDates {
            // Range ends count as whole days, so a mid-day start or end leaves its day pickable;
            // the exact bounds are applied after the time is chosen.
            override fun isSelectableDate(utcTimeMillis: Long) =
                (interval.isEmpty() || utcTimeMillis in utcDay(interval.begin)..utcDay(interval.end)) &&
                    (days.isEmpty() || utcTimeMillis in days)
        })
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = { day = state.selectedDateMillis }, enabled = state.selectedDateMillis != null, content = { ok() }) },
            dismissButton = cancel,
        ) { DatePicker(state) }
    } else {
        val start = Calendar.getInstance().apply { timeInMillis = current }
        val state = rememberTimePickerState(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), is24Hour = true)
        // The result is clamped to the interval: if the interval starts at 10:00 on the picked
        // day, choosing 08:00 gives 10:00. day is not reset, so the time step stays until the
        // caller stops showing this picker.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = {
                    val chosen = localTime(picked, state.hour, state.minute)
                    onChange(if (interval.isEmpty()) chosen else chosen.coerceIn(interval.begin, interval.end))
                }, content = { ok() })
            },
            dismissButton = cancel,
            text = { TimePicker(state) },
        )
    }
}
