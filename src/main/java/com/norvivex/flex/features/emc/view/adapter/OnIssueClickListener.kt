/*
 * Callbacks that hand a clicked Issue, plus two parameterless events, to a listener.
 */
package com.norvivex.flex.features.emc.view.adapter

interface OnIssueClickListener {
    fun onIssueClick(issueItem: Issue)
    fun onDropSelected()
    fun onEmptyIssueList()
}
