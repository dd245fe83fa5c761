/*
 * Pairs the best FeatureKind of a Ranking with a weight that rescales that kind's score against a
 * uniform spread of scores. A null ranking leaves classification null and weight 0.
 */
package org.app.nav;

import java.util.List;

import org.cyvadex.ios.common.Ranking;
import org.cyvadex.ios.nav.motion.classification.FeatureKind;

/**
 * A tuple classification-weight.
 */
public class ClassificationWeight {

    public static int counter;
    public FeatureKind classification;
    public float weight;

    public ClassificationWeight(Ranking<FeatureKind> probability) {
        classification = null; // no classification without a ranking
        if (probability == null) {
            return;
        }
        classification = probability.getBest();
        List<FeatureKind> classifications = probability.getKeys();
        List<Float> values = probability.getValues();
        for (int i = 0; i < values.size(); i++) {
            // Keys are compared by reference, and the first key identical to the best one supplies
            // the score; if none matches, weight stays 0.
            if (classifications.get(i) == classification) {
                float value = values.get(i);
                // Weight is (n*v - 1)/(n - 1), so a score equal to 1/n gives 0 and a score of 1
                // gives 1; with n = 4 and v = 0.55, weight = (2.2 - 1)/3 = 0.4.
                if (values.size() > 1) {
                    weight =
                            (values.size() * value - 1) /
                            (values.size() - 1);
                } else {
                    // A ranking with one entry has no spread to compare against, so its weight is
                    // fixed at 1.
                    weight = 1.0f;
                }
                break;
            }
        }
    }

    public final FeatureKind getClassification() {
        return classification;
    }
    
    public final float getWeight() {
        return weight;
    }
    
    @Override
    public final boolean equals(Object other) {
        boolean result = false;
        if (other instanceof ClassificationWeight) {
            ClassificationWeight another = (ClassificationWeight) other;
            // Equality needs an exact float match on weight and the same classification reference.
            if (another.getWeight() == getWeight() &&
                    another.getClassification() == getClassification()) {
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public final int hashCode() {
        // The hash mixes the classification's hash with the raw bits of the weight, so objects
        // that are equal here get equal hashes.
        int result = getClassification().hashCode() + 
                Float.floatToIntBits(getWeight()) * 113;
        return result;
    }

}
