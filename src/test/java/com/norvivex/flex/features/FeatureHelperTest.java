package com.norvivex.flex.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norvivex.flex.features.my_norvivex.MyNorvivexFeature;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FeatureHelperTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "shtvw=1";
    }

    @Test
    public void aFeatureIsUsedOnlyWhileEnabledAndALockKeepsItsInstance() throws Exception {
        FeatureHelper<MyNorvivexFeature> helper = new FeatureHelper<>(MyNorvivexFeature.class);
        List<Object> used = new ArrayList<>();
        List<Object> disabled = new ArrayList<>();
        helper.onFeatureDisable(c -> disabled.add(c));
        helper.use(used::add);
        await(() -> used.size() == 1);
        MyNorvivexFeature first = (MyNorvivexFeature) used.get(0);

        helper.enable(false);
        idle();
        assertEquals(1, disabled.size());
        helper.use(used::add);
        List<String> ifDisabled = new ArrayList<>();
        helper.ifDisabled(() -> {
            ifDisabled.add("disabled");
            return kotlin.Unit.INSTANCE;
        });
        idle();
        assertEquals(1, used.size());
        assertEquals(1, ifDisabled.size());

        // unlocked, a disabled feature is dropped: enabling makes a new one
        helper.enable(true);
        helper.use(used::add);
        await(() -> used.size() == 2);
        assertNotSame(first, used.get(1));

        // locked, it is kept over a disable
        helper.lock();
        helper.enable(false);
        helper.enable(true);
        helper.use(used::add);
        await(() -> used.size() == 3);
        assertSame(used.get(1), used.get(2));
        assertTrue(enabled(MyNorvivexFeature.class));
    }
}
