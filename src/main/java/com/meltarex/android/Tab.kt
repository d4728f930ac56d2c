/*
 * Lists the bottom bar's tabs in display order, each with its label and the drawable for its icon.
 */
package com.meltarex.android

/** The bottom navigation's destinations. */
enum class Tab(val label: String, val icon: Int) {
    HOME("Home", R.drawable.nav_home),
    INVESTIGATE("Investigate", R.drawable.nav_search),
    LIBRARY("Library", R.drawable.nav_folder),
    DISCOVER("Discover", R.drawable.nav_discover),
    ACCOUNT("Account", R.drawable.nav_account),
}
