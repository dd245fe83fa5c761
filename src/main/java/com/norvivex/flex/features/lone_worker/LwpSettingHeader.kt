/*
 * Implements ILwpSetting with no members of its own, serving only as a distinct type.
 */
package com.norvivex.flex.features.lone_worker

class LwpSettingHeader : ILwpSetting
