package store.ra3i.vpos.update

/**
 * Update manifest: version name, build number, APK location and release notes.
 * */
data class VersionInfo(
    val name: String = "",
    val build: Int = 0,
    val apk: String = "",
    val notes: String = "",
)
