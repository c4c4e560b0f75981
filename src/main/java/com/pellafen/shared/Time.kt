/*
 * Holds time spans as millisecond counts, with the annotation limiting annotated Long values to
 * them; MONTH is a fixed 30 days and YEAR 365.
 */
package com.pellafen.shared

import androidx.annotation.LongDef

/**
 * Contains definitions for time period constants.
 */
open class Time {

    @LongDef(MILLISECOND, SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR)
    @Retention(AnnotationRetention.SOURCE)
    @MustBeDocumented
    annotation class TimeUnits

    companion object {
        const val MILLISECOND = 1L
        const val SECOND = 1000L
        const val MINUTE = SECOND * 60L
        /**
         * 1000 × 60 × 60 = 3,600,000 ms.
         */
        const val HOUR = MINUTE * 60L
        const val DAY = HOUR * 24L
        const val WEEK = DAY * 7L
        const val MONTH = DAY * 30L
        const val YEAR = DAY * 365L
    }
}
