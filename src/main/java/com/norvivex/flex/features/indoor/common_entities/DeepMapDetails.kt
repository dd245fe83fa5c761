/*
 * Pairs a map file's URI string with its home data.
 */
package com.norvivex.flex.features.indoor.common_entities

data class DeepMapDetails(val fileUri: String, val homeData: DeepMapHomeData)
