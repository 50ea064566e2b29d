/*
 * Each activity's onCreate installs a process-wide crash handler when the preference allows; the
 * handler relaunches MainActivity with the stack trace and ends the process.
 */
package com.pelrafen.an4.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.activity.ComponentActivity
import com.pelrafen.an4.App
import kotlin.system.exitProcess

/**
 * The base of the app's activities: a ComponentActivity whose content hosts the root node (MainView's NodeHost).
 * With prefs.showCrashScreen an uncaught exception starts MainActivity again with its report (CrashDialog shows it).
 */
open class BaseActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The pref is read on every onCreate, but an installed CrashHandler is never replaced or
        // removed; the is-check stops later activities from adding another.
        if (App.component.prefs().showCrashScreen && previous !is CrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(applicationContext))
        }
    }

    private class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, e: Throwable) {
            // The application context is not an activity, hence NEW_TASK; CLEAR_TASK drops the
            // crashed task's activities so MainActivity starts fresh.
            context.startActivity(
                Intent(context, MainActivity::class.java).putExtra(CRASH_REPORT, e.stackTraceToString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            // exitProcess(10) only runs if killProcess returns before the process dies.
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
    }

    companion object {
        const val CRASH_REPORT = "crashReport"
    }
}
