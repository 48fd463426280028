package store.ra3i.vpos.ui

/**
 * One entry of the actions sheet: an icon + label that runs an action
 * when tapped.
 */
data class Act(val label: String, val icon: Int, val run: () -> Unit)
