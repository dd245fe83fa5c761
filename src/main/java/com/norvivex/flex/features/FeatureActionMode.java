/*
 * Drives a contextual action mode for one selected object. Selecting an item starts the mode or
 * invalidates it. Each prepare pass rebuilds the menu from the registered action sources and, when
 * enabled, from every feature's actions. A tapped item is matched back to its IAction and handed
 * to the OnActionCallback rather than fired here. When the mode closes, the drawer activity's
 * toolbar comes back and the close listener is notified, unless closeWithoutCallback asked to skip
 * that. The selection, title and mode reference are shared state that is reset when the mode is
 * destroyed.
 */
package com.norvivex.flex.features;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FeatureActionMode implements ActionMode.Callback {

    public String mTitle;
    public OnActionCallback mCallbacks;
    public AppCompatActivity mActivity;
    public OnCloseListener mListener;
    public ActionMode mActionMode;
    public List<IActionSource> mActionSources;

    /**
     * The object whose actions are shown; null means nothing is selected, and a prepare pass then
     * builds no menu.
     */
    public Object selectedItem;

    /**
     * Maps each menu item id, which is the action's title resource id, to its action; rebuilt on
     * every prepare pass.
     */
    public HashMap<Integer, IAction> actionMap;
    public FeatureManager mFeatureManager;

    public boolean withFeaturesActions = true;

    /**
     * Set false only by closeWithoutCallback, for the next close; onDestroyActionMode turns it
     * back to true.
     */
    public boolean withCallback = true;

    public FeatureActionMode(AppCompatActivity mActivity, OnActionCallback mCallbacks, OnCloseListener mListener) {
        this.mActivity = mActivity;
        this.mCallbacks = mCallbacks;
        this.mListener = mListener;

        mActionSources = new ArrayList<>();
        mFeatureManager = ServiceManagers.get(FeatureManager.class);
    }

    /**
     * Finishes any open mode, then drops the activity, callbacks and listener, so later selections
     * cannot start a new mode.
     */
    public void release(){
        if(mActionMode != null){
            mActionMode.finish();
        }
        mActivity = null;
        mCallbacks = null;
        mListener = null;
    }
    public void closeWithoutCallback(){
        withCallback = false;
        if(mActionSources != null){
            mActionSources.clear();
        }
        if(mActionMode != null){
            mActionMode.finish();
        }
    }
    public void addActionSource(IActionSource source) {
        mActionSources.add(source);
    }
    public void clearActionSource() {
        mActionSources.clear();
    }

    public void selectItem(Object item, String title,  boolean exeptSelf){
        // With exeptSelf true, only a reselection of the current item refreshes; with false, only
        // a different item does. A null item is ignored either way.
        if (item != null && (exeptSelf && item.equals(selectedItem) || !exeptSelf && !item.equals(selectedItem))){
            selectItemForce(item, title);
        }
    }

    public void selectItem(Object item, String title){
        // A null item is not skipped: it clears selectedItem, and the next prepare pass then
        // clears the menu and returns false.
        if (item != null && item.equals(selectedItem)) return;
        selectItemForce(item, title);
    }

    private void selectItemForce(Object item, String title) {
        selectedItem = item;
        mTitle = title;
        // An open mode is only invalidated, so onPrepareActionMode rebuilds the menu for the new
        // item; otherwise the activity starts a mode with this callback.
        if (mActionMode != null) {
            mActionMode.invalidate();
        } else {
            Activity activity = mActivity;
            if (activity != null) {
                mActionMode = activity.startActionMode(this);
            }
        }
    }

    public void clearSelection() {
        selectedItem = null;
        mTitle = "";
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if(mActivity instanceof MainDrawerActivity) {
            ((MainDrawerActivity) mActivity).toolbarVisibility(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        actionMap = new HashMap<>();
        menu.clear();
        menu.removeGroup(R.id.menu_group_user_action);
        if(selectedItem != null) {
            mode.setTitle(mTitle);
            List<IAction> actionsList = new ArrayList<>(64);

            for(IActionSource actionSource : mActionSources) {
                if(actionSource != null) {
                    List<IAction> list = actionSource.getActions(selectedItem);
                    if(list == null) {
                        continue;
                    }
                    actionsList.addAll(list);
                }
            }

            if(withFeaturesActions) {
                for (IFeature feature : mFeatureManager.getFeatureList()) {
                    List<IAction> list = feature.getActions(selectedItem);
                    if (list == null) {
                        continue;
                    }
                    actionsList.addAll(list);
                }
            }

            Collections.sort(actionsList, IAction.OrderComparator);

            int count = 0;
            // On very small portrait screens without touch, the first 2 sorted actions show in the
            // bar; elsewhere the first 3 do. For example, five actions on a normal screen give
            // three shown and two in overflow.
            boolean isVerySmallPortNotouchScreen = Utils.isVerySmallPortNotouchScreen(mActivity);
            for (IAction action:actionsList) {
                MenuItem item =  menu.add(R.id.menu_group_user_action, action.getTitle(), 0, action.getTitle());
                if (isVerySmallPortNotouchScreen) {
                    if (count < 2)
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    else
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                } else {
                    if(count < 3) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    } else {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    }
                }

                try {
                    // The contact book add and remove items always go to overflow, yet each still
                    // uses up one visible slot in count.
                    if(item.getTitle().equals(mActivity.getResources().getString(R.string.add_to_contact_book)) || item.getTitle().equals(mActivity.getResources().getString(R.string.remove_from_contact_book))){
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                // A drawable icon, such as ActionBuilder provides, takes priority over the icon
                // resource id.
                if(action.getDrawableIcon() == null){
                    item.setIcon(action.getIcon());
                }
                else {
                    item.setIcon(action.getDrawableIcon());
                }
                // Two actions with the same title share one item id, and the later one replaces
                // the earlier in the map.
                actionMap.put(action.getTitle(), action);

                count++;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The action goes to mCallbacks instead of being fired here, and the mode finishes only
        // when the action asks to close the menu.
        if(selectedItem != null && actionMap != null && mCallbacks != null) {
            if(actionMap.containsKey(item.getItemId())) {
                IAction action = actionMap.get(item.getItemId());
                mCallbacks.onActionSelected(action);
                if(mActionMode != null && action.closeMenuAfterFire())
                    mActionMode.finish();

                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if(mActivity instanceof MainDrawerActivity) {
            ((MainDrawerActivity) mActivity).toolbarVisibility(true);
        }
        if (withCallback && mListener != null) {
            mListener.onClose();
        }
        withCallback = true;
        selectedItem = null;
        mTitle = "";
        mActionMode = null;
    }

    public boolean isSelected () {
        return selectedItem != null;
    }

    public interface OnCloseListener {
        void onClose();
    }

    public void invalidate(){
        if (mActionMode != null){
            mActionMode.invalidate();
        }
    }
}
