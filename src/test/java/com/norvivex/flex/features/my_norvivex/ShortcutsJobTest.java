package com.norvivex.flex.features.my_norvivex;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.my_norvivex.shortcuts_selector.ShortcutsSelectorView;
import com.norvivex.flex.features.my_norvivex.shortcuts_viewer.ShortcutsView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortcutsJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        // the shortcut screen, and two more drawer entries to pick: the features status and the password change
        return "shtvw=1 afeatstat=1 allow_stngs=1";
    }

    @Test
    public void shortcutsAreAddedRearrangedKeptAndRemoved() throws Exception {
        MainDrawerActivity main = mainScreen();
        ShortcutsView home = (ShortcutsView) open(main, MyNorvivexFeature.class);
        await(() -> home.requireView().findViewById(R.id.cl_empty_list_pane).getVisibility() == View.VISIBLE);

        List<String> picked = new ArrayList<>(Arrays.asList(pick(main, home, 0), pick(main, home, 1)));
        RecyclerView grid = home.requireView().findViewById(R.id.rv_shortcuts_recycle_grid);
        await(() -> labels(grid).equals(picked));

        // a drag of the first shortcut onto the second
        home.onItemMove(0, 1);
        await(() -> labels(grid).equals(Arrays.asList(picked.get(1), picked.get(0))));

        // the order is stored: a new start of the feature reads it back
        FeatureHelper<MyNorvivexFeature> helper = new FeatureHelper<>(MyNorvivexFeature.class);
        helper.enable(false);
        helper.enable(true);
        // the drawer leaves the screen of the disabled feature
        await(() -> content(main) != home);
        ShortcutsView again = (ShortcutsView) open(main, MyNorvivexFeature.class);
        RecyclerView grid2 = again.requireView().findViewById(R.id.rv_shortcuts_recycle_grid);
        await(() -> labels(grid2).equals(Arrays.asList(picked.get(1), picked.get(0))));

        // tapping a chosen shortcut in the selector again takes it off the screen
        again.requireView().findViewById(R.id.ib_add_shortcut).performClick();
        idle();
        ShortcutsSelectorView selector = selector(main);
        RecyclerView choices = selector.requireView().findViewById(R.id.selectItemGrid);
        await(() -> choices.getAdapter() != null && choices.getChildCount() > 0);
        for (int i = 0; i < choices.getChildCount(); i++) {
            View item = choices.getChildAt(i);
            if (((TextView) item.findViewById(R.id.selectorItemLabel)).getText().toString().equals(picked.get(0))) {
                item.performClick();
            }
        }
        selector.requireView().findViewById(R.id.selectItemClose).performClick();
        await(() -> labels(grid2).equals(Arrays.asList(picked.get(1))));
    }

    /** Opens the selector, taps its n-th choice and closes it; returns the choice's label. */
    private String pick(MainDrawerActivity main, ShortcutsView home, int n) throws Exception {
        View add = home.requireView().findViewById(R.id.ib_add_shortcut);
        if (add.isShown()) {
            add.performClick();
        } else {
            home.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_shortcut_add_del));
        }
        idle();
        ShortcutsSelectorView selector = selector(main);
        RecyclerView choices = selector.requireView().findViewById(R.id.selectItemGrid);
        await(() -> choices.getAdapter() != null && choices.getChildCount() > n);
        View item = choices.getChildAt(n);
        String label = ((TextView) item.findViewById(R.id.selectorItemLabel)).getText().toString();
        item.performClick();
        assertEquals(true, item.isSelected());
        selector.requireView().findViewById(R.id.selectItemClose).performClick();
        idle();
        return label;
    }

    private static ShortcutsSelectorView selector(MainDrawerActivity main) {
        return (ShortcutsSelectorView) main.getSupportFragmentManager().findFragmentById(R.id.cl_shortcuts_root_view);
    }

    private static List<String> labels(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.tv_shortcut_label);
            if (label != null) {
                out.add(label.getText().toString());
            }
        }
        return out;
    }
}
