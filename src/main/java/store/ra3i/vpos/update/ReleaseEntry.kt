package store.ra3i.vpos.update

/**
 * One release of the downloads list (v-pos-versions.json), parsed by Gson: every field has a
 * default so a missing key keeps it. Only entries marked installable are offered.
 * */
data class ReleaseEntry(
    val name: String = "",
    val build: Int = 0,
    val apk: String = "",
    val notesAr: String = "",
    val notesEn: String = "",
    val installable: Boolean = false,
) {
    /** As a VersionInfo for the installer, with the notes in the asked language. */
    fun toInfo(arabic: Boolean) = VersionInfo(name, build, apk, if (arabic) notesAr else notesEn)
}
