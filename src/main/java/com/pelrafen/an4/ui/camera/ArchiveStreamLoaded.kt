/*
 * Applies a newly loaded archive depth: it stores the interval, resets the loaded range, publishes
 * the timeline state, then starts archive and snapshot loading.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.utils.ui.Loading
import java.util.Calendar
import java.util.Date
import org.apache.commons.lang3.time.DateUtils
import timber.log.Timber

internal fun CameraModel.onArchiveStreamLoaded(interval: TimeInterval, sourceId: String, setTimeToEnd: Boolean) {
    Timber.i("loaded archiveDepth of $sourceId is $interval")
    archiveInterval.set(interval)
    loaded.clear()
    // The initial calendar starts at midnight of the archive's first day, so a begin of 14:30
    // becomes 00:00 that day.
    stateTimeline.value = stateTimeline.value?.copy(loading = if (
        archiveInterval.isEmpty()) Loading.Empty else Loading.Success(),
        archiveDepth = archiveInterval, initialCalendar = TimeInterval(
        DateUtils.truncate(
            Date(archiveInterval.begin), Calendar.DATE
        ).time, archiveInterval.end
    )
    )

    loadArchiveIfNeed()
    loadSnapshots(visible)
    // Jumping to the archive end also turns on archive updating, except in multicam.
    if (setTimeToEnd) {
        setTimeByUser(archiveInterval.end)
        snapshot()
        if (!multicam) {
            setArchiveUpdatingEnabled(true)
        }
    }
}
