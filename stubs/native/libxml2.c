/* Stand-in for the native libxml2 that the SDK loads before libylsdk: an empty library. */
