/* Stand-in for the indoor-map SDK's pin of the user's own location. */
package com.prisaza.dm.android.annotation;

import android.content.Context;

import com.prisaza.dm.android.mapsdk.Annotation;

public class UserLocationAnnotation extends Annotation {
    public UserLocationAnnotation(Context context, double longitude, double latitude, double z) {
        super(longitude, latitude, z);
        view = getDefaultAnnotationView(context, this);
    }
}
