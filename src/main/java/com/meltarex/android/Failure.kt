package com.meltarex.android

/** The failures the app reports, each with the message shown to the user. */
enum class Failure(val userMessage: String) {
    OFFLINE("You're offline. Nothing was sent."),
    UNCONFIRMED("The request could not be confirmed. Try again."),
    AUTH("Your session ended. Sign in again to continue."),
    CREDIT("No investigation credit is available."),
    RATE_LIMIT("Too many requests. Wait a moment and try again."),
    UNSAFE_LINK("This link can't be opened safely."),
    NOT_CONFIGURED("Purchases are not configured in this build."),
}
