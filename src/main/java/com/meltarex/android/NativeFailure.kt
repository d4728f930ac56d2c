/*
 * Wraps a Failure as an exception whose message is its userMessage.
 */
package com.meltarex.android

class NativeFailure(val failure: Failure) : Exception(failure.userMessage)
