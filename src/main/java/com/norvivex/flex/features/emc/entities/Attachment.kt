/*
 * Keeps one attachment's fields exactly as passed in and exposes them through IAttachment; both
 * URL getters return content_url unchanged.
 */
package com.norvivex.flex.features.emc.entities

class Attachment(
        var author: AttachmentAuthor?,
        var content_type: String?,
        var content_url: String?,
        var created_on: String?,
        var description: String?,
        var filename: String?,
        var filesize: Int,
        var id: Int
) : IAttachment {

    override fun getContentURL(): String? {
        return content_url
    }

    override fun getContentURLwithKey(): String? {
        return content_url
    }

    /**
     * Joins description and filename with an underscore: "scan" and "a.pdf" give "scan_a.pdf".
     * String concatenation turns a null part into the text "null".
     */
    override fun getFileName(): String? {
        return description + "_" + filename
    }

}
