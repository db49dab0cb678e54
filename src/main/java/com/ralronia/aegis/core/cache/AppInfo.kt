/*
 * Resolves the host app's package name and version name and shares them through a singleton
 * created under a class lock. getOrCreate builds it on the first call only, so that call's Context
 * fixes both values and later arguments are ignored; a null context yields empty strings.
 */
package com.ralronia.aegis.core.cache

import android.content.Context
import android.content.pm.PackageManager

class AppInfo(context: Context?) {
    private var version = "NA"
    private val placeholder = "NA"
    val packageName: String
    val versionName: String

    init {
        packageName = context?.packageName ?: ""
        versionName = resolveVersionName(context)
    }

    private fun resolveVersionName(context: Context?): String {
        if (context == null) return ""
        // version always starts as the placeholder, so each construction queries the package
        // manager, and an unknown package becomes an IllegalStateException.
        if (version == placeholder) {
            val pm = context.packageManager
            val name = context.packageName
            try {
                val info = pm.getPackageInfo(name, 0)
                version = info.versionName.toString()
            } catch (exc: PackageManager.NameNotFoundException) {
                throw IllegalStateException("Cannot determine package version")
            }
        }
        return version
    }

    companion object {
        private var instance: AppInfo? = null

        fun getOrCreate(context: Context? = null): AppInfo {
            synchronized(AppInfo::class.java) {
                if (instance == null) {
                    instance = AppInfo(context)
                }
            }
            return instance!!
        }
    }
}
