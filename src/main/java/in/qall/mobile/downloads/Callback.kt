package `in`.qall.mobile.downloads

/** Told the downloads list each time it changes (AppDownloads' listeners). */
fun interface Callback {
    fun onList(list: List<Map<String, Any?>>)
}
