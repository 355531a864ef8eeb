package com.elnolio.app.ui.screen.reading

/** 重名群按 second 的数值降序排列。 */
fun <T> duplicateGroups(groups: List<Pair<T, Int>>): List<Pair<T, Int>> =
    groups.sortedByDescending { it.second }
