/* Stand-in for the native libwebrtc that the SDK loads before libylsdk: an empty library. */
