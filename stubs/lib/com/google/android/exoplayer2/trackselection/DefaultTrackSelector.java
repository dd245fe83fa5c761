// Stand-in for ExoPlayer 2 (not served by any registry here): gives each renderer the tracks of its type,
// unless its parameters disable it.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

public class DefaultTrackSelector extends TrackSelector {
    private volatile Parameters parameters = new ParametersBuilder().build();
    private volatile MappedTrackInfo currentMappedTrackInfo;

    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void setParameters(ParametersBuilder builder) {
        setParameters(builder.build());
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public void onTracks(int[] rendererTypes, Format[] formats, int[] trackTypes) {
        TrackGroupArray[] groups = new TrackGroupArray[rendererTypes.length];
        for (int r = 0; r < rendererTypes.length; r++) {
            List<Format> mine = new ArrayList<>();
            for (int t = 0; t < formats.length; t++) {
                if (trackTypes[t] == rendererTypes[r]) mine.add(formats[t]);
            }
            groups[r] = new TrackGroupArray(mine.toArray(new Format[0]));
        }
        currentMappedTrackInfo = new MappedTrackInfo(groups);
    }

    @Override
    public boolean isRendererEnabled(int rendererIndex) {
        return !parameters.getRendererDisabled(rendererIndex);
    }

    public static final class Parameters {
        private final SparseBooleanArray rendererDisabledFlags;

        private Parameters(SparseBooleanArray rendererDisabledFlags) {
            this.rendererDisabledFlags = rendererDisabledFlags;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return rendererDisabledFlags.get(rendererIndex);
        }
    }

    public static final class ParametersBuilder {
        private final SparseBooleanArray rendererDisabledFlags;

        public ParametersBuilder() {
            rendererDisabledFlags = new SparseBooleanArray();
        }

        private ParametersBuilder(Parameters from) {
            rendererDisabledFlags = from.rendererDisabledFlags.clone();
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            rendererDisabledFlags.put(rendererIndex, disabled);
            return this;
        }

        public Parameters build() {
            return new Parameters(rendererDisabledFlags.clone());
        }
    }

    public static final class MappedTrackInfo {
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(TrackGroupArray[] trackGroups) {
            this.trackGroups = trackGroups;
        }

        public int getRendererCount() {
            return trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }
}
