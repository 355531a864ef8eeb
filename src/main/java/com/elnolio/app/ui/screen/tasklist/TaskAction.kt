/*
 * The three destinations that a task action can be routed to.
 */
package com.elnolio.app.ui.screen.tasklist

internal enum class TaskAction { PRERECORD, READING, RESULT }
