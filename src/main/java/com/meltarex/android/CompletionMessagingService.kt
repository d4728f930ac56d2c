/*
 * Receives Firebase Cloud Messaging callbacks, but both overrides return Unit without reading
 * their argument, so new tokens and incoming messages have no effect here.
 */
package com.meltarex.android

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CompletionMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = Unit
    override fun onMessageReceived(message: RemoteMessage) = Unit
}
