/*
 * A no-op IOfsManager that EmcFeature.getManager hands out when no real manager is set. Its
 * actions do nothing and its queries return fixed answers: every issue counts as the user's own,
 * the network reads as enabled, nothing is in progress or a child of a foreign task, and status
 * ids are 0. Lists are empty, and getTaskList and getIssueById return null.
 */
package com.norvivex.flex.features.emc;

import android.net.Uri;

import com.norvivex.connectiongateway.retrofit.beans.CustomField;
import com.norvivex.flex.features.emc.entities.IOrder;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DummyOfsManager implements IOfsManager {
    @Override
    public Single<List<IOrder>> getTaskList(int parent_id) {
        return null;
    }

    @Override
    public void getOrderDetails(int id) {

    }

    @Override
    public void updateOrder(int id) {

    }

    @Override
    public void createOrder(IOrder order) {

    }

    @Override
    public boolean isInProgress(int status) {
        return false;
    }

    @Override
    public List<Integer> getStatusItems(int isOverdue) {
        // Arrays.asList() with no arguments gives an empty fixed-size list, unlike the mutable
        // ArrayList returned by getFiltersItems and getEnabledCustomFields, so callers cannot add
        // to it.
        return Arrays.asList();
    }

    @Override
    public List<Integer> getFiltersItems() {
        return new ArrayList<>();
    }

    @Override
    public void updateOrderStatus(int orderId, int statusId, String text) {

    }

    @Override
    public int getStatusId(int nameStatusDone) {
        return 0;
    }

    @Override
    public boolean isMineIssue(IOrder issue) {
        return true;
    }

    @Override
    public boolean checkOrderIsChildOfForeignTask(IOrder order) {
        return false;
    }

    @Override
    public void addAttachmentToOder(int id_issue, Uri uri, String filter, boolean signatureOnly, float zoomLvl, String watermark, boolean show_taken_at) {

    }

    @Override
    public void closeIssueById(int ticket) {

    }

    @Override
    public void closeIssueBySubject(String subjectNumber) {

    }

    @Override
    public void updateIssueById(int ticket, String note) {

    }

    @Override
    public void updateIssueBySubject(String subjectNumber, String note) {

    }

    @Override
    public IOrder getIssueById(int id_issue) {
        return null;
    }

    @Override
    public boolean isNetworkEnabled() {
        return true;
    }

    @Override
    public void stop() {

    }

    @Override
    public List<CustomField> getEnabledCustomFields() {
        return new ArrayList<>();
    }
}
