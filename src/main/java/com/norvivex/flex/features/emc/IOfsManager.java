/*
 * Backend contract for the task-management feature. It covers loading, creating and updating
 * orders, status and filter lookups, attachments, closing or annotating issues by id or subject,
 * and shutdown through stop. Only getTaskList returns an RxJava Single, holding the orders under a
 * parent id.
 */
package com.norvivex.flex.features.emc;

import android.net.Uri;

import com.norvivex.connectiongateway.retrofit.beans.CustomField;
import com.norvivex.flex.features.emc.entities.IOrder;

import io.reactivex.Single;

import java.util.List;

public interface IOfsManager {
    void getOrderDetails(int id);
    void updateOrder(int id);
    void createOrder(IOrder order);
    boolean isInProgress(int status);
    List<Integer> getStatusItems(int isOverdue);
    Single<List<IOrder>> getTaskList(int parent_id);
    List<Integer> getFiltersItems();
    void updateOrderStatus(int orderId, int statusId, String text);
    int getStatusId(int nameStatusDone);
    boolean isMineIssue(IOrder issue);
    boolean checkOrderIsChildOfForeignTask(IOrder order);
    void addAttachmentToOder(int id_issue, Uri uri, String filter, boolean signature_check_taken_at, float zoomLvl, String watermark, boolean show_taken_at);
    /**
     * EmcFeature calls the close and update methods with ids or subjects from scanned payloads,
     * after dropping tag id 0 and empty subjects.
     */
    void closeIssueById(int tagId);
    void closeIssueBySubject(String subjectNumber);
    void updateIssueById(int it, String note);
    void updateIssueBySubject(String subjectNumber, String note);
    IOrder getIssueById(int serverId);
    boolean isNetworkEnabled();
    void stop();
    List<CustomField> getEnabledCustomFields();
}
