/*
 * Callbacks through which a presenter pushes task lists, single-task changes, removals and errors
 * to a view.
 */
package com.norvivex.flex.features.emc.presenter

import com.norvivex.flex.features.emc.entities.IOrder

interface ITaskEvents
{
    fun onTaskListUpdated(tasks: List<IOrder>?)
    fun onSomeError(error: Int)
    fun onSomeError(error: String)
    fun release()
    fun onTaskUpdated(task: IOrder?)
    fun onTaskRemoved(taskId: Int)
}
