/*
 * Builds a user-agent string from the shared AppInfo, the OS release, the default locale, the
 * device model and the build id, shaped like "pkg/1.0 (Linux; U; Android 14; en_US; Model;
 * Build/ID; Aegis/1.29.8)".
 */
package com.ralronia.aegis.core.cache

import android.os.Build
import java.util.Locale

abstract class UserAgent {
    companion object {
        fun buildUserAgent(enabled: Boolean): String {
            // This is called without a context, so it reuses any instance created earlier; if none
            // exists yet, AppInfo is built from null and both fields are empty.
            val appInfo = AppInfo.getOrCreate()
            val sb = StringBuilder()
            sb.append(appInfo.packageName)
            sb.append('/')
            sb.append(appInfo.versionName)
            sb.append(" (Linux; U; Android ")
            sb.append(Build.VERSION.RELEASE)

            val locale = Locale.getDefault().toString()
            sb.append("; ")
            sb.append(locale)

            val model = Build.MODEL
            if (model.isNotEmpty()) {
                sb.append("; ")
                sb.append(model)
            }

            val build = Build.ID
            if (build.isNotEmpty()) {
                sb.append("; Build/")
                sb.append(build)
            }

            try {
                sb.append(";")
                appendAppTag(sb)
            } catch (t: Throwable) {
                // Ignored
            }

            sb.append(')')
            return sb.toString()
        }

        private fun appendAppTag(sb: StringBuilder) {
            sb.append(" Aegis/1.29.8")
        }
    }
}
