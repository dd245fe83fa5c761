/*
 * Wraps a list of custom fields, read from the custom_fields key.
 */
package com.norvivex.connectiongateway.retrofit.beans

data class CustomFieldsResponse (
        var custom_fields: List<CustomField>
)
