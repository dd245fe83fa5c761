/*
 * Exposes a Redmine attachment as IAttachment, passing URL and file name through and adding an API
 * key query to the URL when asked.
 */
package com.norvivex.flex.features.emc;

import com.taskadapter.redmineapi.bean.Attachment;
import com.norvivex.flex.features.emc.entities.IAttachment;

/*
 * Redmine adapter for attachment
 */
public class RedmineAttachmentAdapter implements IAttachment {

    /**
     * Shared by every instance and read on each getContentURLwithKey call, so one assignment
     * affects all adapters.
     */
    public static String apiKey = null;

    public Attachment attachment;

    public RedmineAttachmentAdapter(Attachment a) {
        this.attachment = a;
    }

    @Override
    public String getContentURL() {
        return attachment.getContentURL();
    }

    @Override
    public String getContentURLwithKey() {
        return attachment.getContentURL() + "/?key=" + apiKey;
    }

    @Override
    public String getFileName() {
        return attachment.getFileName();
    }
}
