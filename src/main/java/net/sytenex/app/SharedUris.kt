package net.sytenex.app

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/** The URIs that an ACTION_SEND / ACTION_SEND_MULTIPLE intent shares; none for any other intent. */
fun sharedUris(intent: Intent?): List<Uri> = when (intent?.action) {
    Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
    Intent.ACTION_SEND_MULTIPLE -> IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
    else -> emptyList()
}
