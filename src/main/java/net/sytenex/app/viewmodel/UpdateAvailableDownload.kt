package net.sytenex.app.viewmodel

import android.app.Application
import net.sytenex.app.core.AppUpdater

/**
 * Passes the Application context, not an Activity, so the call holds no reference to a screen.
 */
internal suspend fun NodeViewModel.downloadUpdateAvailable(url: String) {
    AppUpdater.downloadAndInstall(url, getApplication<Application>())
}
