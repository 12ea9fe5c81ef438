package net.sytenex.app.core

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object Locales {
    /** The preferences file that holds the session and the settings. */
    const val PREFS = "sytenex_settings"

    /** A context in the stored language ("en", "ru"); "system" keeps the device's. */
    fun wrap(context: Context): Context {
        val language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", "system")
        if (language == null || language == "system") return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(language))
        return context.createConfigurationContext(config)
    }
}
