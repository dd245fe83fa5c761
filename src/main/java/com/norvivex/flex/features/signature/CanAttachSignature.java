package com.norvivex.flex.features.signature;

import android.net.Uri;

import com.norvivex.flex.features.IFeature;

/**
 * An object a signature can be attached to (a task). CaptureSignature hands the drawn signature to
 * the feature named by getAttacher(), which implements SignatureAttacher.
 */
public interface CanAttachSignature {

    Class<? extends IFeature> getAttacher();

    interface SignatureAttacher {
        /**
         * @param id_issue                 the object the signature belongs to
         * @param uri                      the signature picture (a content uri)
         * @param signatureOnly            true also resolves the object
         * @param zoomLvl                  hours spent, 0 for none
         * @param filter                   the signer's name
         * @param signature_check_taken_at true keeps the picture after the upload
         */
        void attachSignature(int id_issue, Uri uri, boolean signatureOnly, float zoomLvl, String filter, boolean signature_check_taken_at);
    }
}
