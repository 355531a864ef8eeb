/*
 * Turns a per-item key function into a lookup by index over the task list.
 */
package com.elnolio.app.ui.screen.tasklist

import com.elnolio.app.data.model.Task

class TaskItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Task>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
