/*
 * Merges the message and dialog notification contracts into one interface with no members of its
 * own.
 */
package com.norvivex.flex.features.indoor.use_cases.interfaces

interface NotifyUserCase : NotifyUserMessage, NotifyUserDialog
