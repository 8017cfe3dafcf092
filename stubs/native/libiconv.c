/* Stand-in for the native libiconv that the SDK loads before libylsdk: an empty library. */
