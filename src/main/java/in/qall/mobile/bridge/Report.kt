package `in`.qall.mobile.bridge

/** Rejects a value from the web side: throws BridgeValidation.Invalid with the message. */
fun report(message: String): Nothing = throw BridgeValidation.Invalid(message)
