package com.norvivex.flex.features.emc;

import android.net.Uri;

import com.google.protobuf.MessageLite;
import com.norvivex.connectiongateway.retrofit.beans.CustomField;
import com.norvivex.flex.R;
import com.norvivex.flex.NorvivexProto.KeyValue;
import com.norvivex.flex.NorvivexProto.OFS;
import com.norvivex.flex.NorvivexProto.OfsAction;
import com.norvivex.flex.NorvivexProto.OfsUser;
import com.norvivex.flex.features.emc.entities.IOrder;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexProtocol.MessageType;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * OFS manager: keeps the orders received from the server, sends order
 * actions back and notifies an observer when an order changes
 */
public class OfsManager implements IOfsManager, IProtocolHandler {
	/**
	 * Resolves the connection manager once, so ServiceManagers must already hold a
	 * ConnectionManager when this manager is built.
	 */
	public OfsManager(IOfsObserver obs) {
		observer = obs;
		mConnectionManager = ServiceManagers.get(ConnectionManager.class);
	}

	/**
	 * Sends one NewOfs action with user id 1. Orders then arrive as Ofs messages through
	 * handleMessage.
	 */
	public void start() {
		OfsAction.Builder msg = OfsAction.newBuilder().setAction(OfsAction.Action.NewOfs)
				.setUserId(1);
		mConnectionManager.sendTcpMessage(MessageType.OfsAction, msg);
	}

	@Override
	public void stop() {

	}

	/**
	 * Returns null for an id never received, for an order not assigned to the current user and for
	 * one dropped by isRemoved.
	 */
	@Override
	public IOrder getIssueById(int id) {
		// search for existing order
		Order order = orders.get(id);
		return order;
	}

	@Override
	public void getOrderDetails(int id) {
		// not implemented for OFS
	}

	@Override
	public void createOrder(IOrder issue) {
		// not implemented for OFS
	}

	@Override
	public void addAttachmentToOder(int id, Uri fileUri, String file_name_on_disk,
			boolean autoAttach, float attachHeight, String attachComment, boolean pdf_) {
		// not implemented for OFS
	}

	@Override
	public void updateIssueById(int id, String signer_name) {
		// not implemented for OFS
	}

	@Override
	public void updateIssueBySubject(String subject, String signer_name) {
		// not implemented for OFS
	}

	/**
	 * Sends the pending notes and the pending status as two separate OfsAction messages. Each is
	 * cleared after sending, so a repeated call sends nothing until new values are queued.
	 */
	@Override
	public void updateOrder(int id) {
		Order order = orders.get(id);
		if (order != null) {
			// The comment sent is the whole text: the known notes, a new line, then "name: text".
			// For example, notes "A" plus pending "B" from user R gives "A\nR: B"; without notes, "R: B".
			if (order.setNotes != null) {
				// add a comment to the order
				OfsAction.Builder msg = OfsAction.newBuilder().setOfsId(id)
						.setAction(OfsAction.Action.Update)
						.setOfs(OFS.newBuilder().setComment(
								String.format("%s%s: %s", order.notes == null ? "" : order.notes + "\n", ServiceManagers.get(
										UserManager.class).getCurrentUser().getRealName(),
										order.setNotes)));
				mConnectionManager.sendTcpMessage(MessageType.OfsAction, msg);
				order.setNotes = null;
			}
			if (order.setStatus != null) {
				// act upon the order's status change
				OfsAction.Builder msg = OfsAction.newBuilder().setOfsId(id);
				// Only these three string ids map to an action. Any other value leaves the action
				// unset on the message, which is still sent.
				switch (order.setStatus) {
					case R.string.redmine_status_closed:
						msg.setAction(OfsAction.Action.Done);
						break;
					case R.string.redmine_status_in_progress:
						msg.setAction(OfsAction.Action.Accept);
						break;
					case R.string.redmine_status_rejected:
						msg.setAction(OfsAction.Action.Reject);
						break;
				}
				mConnectionManager.sendTcpMessage(MessageType.OfsAction, msg);
				order.setStatus = null;
			}
		}
	}

	/**
	 * Only sends Done and leaves local state unchanged. The order leaves the list when a later
	 * server message makes isRemoved true.
	 */
	@Override
	public void closeIssueById(int id) {
		Order order = orders.get(id);
		if (order != null) {
			// set the status to Done
			OfsAction.Builder msg = OfsAction.newBuilder().setOfsId(id)
					.setAction(OfsAction.Action.Done);
			mConnectionManager.sendTcpMessage(MessageType.OfsAction, msg);
		}
	}

	@Override
	public void closeIssueBySubject(String subject) {
		if (subject == null) {
			return;
		}
		// set the status to Done for all orders with same subject string
		OfsAction.Builder msg = OfsAction.newBuilder();
		// One builder is reused. Id and action are overwritten before each send, so one message
		// goes out per order with an equal subject.
		for (Order o : orders.values()) {
			if (subject.equals(o.subject)) {
				msg.setOfsId(o.getId()).setAction(OfsAction.Action.Done);
				mConnectionManager.sendTcpMessage(MessageType.OfsAction, msg);
			}
		}
	}

	/**
	 * The choices depend on the user status: 0 offers in progress or rejected, and 1 offers closed
	 * or rejected. Other statuses and unknown ids give an empty list.
	 */
	@Override
	public List<Integer> getStatusItems(int id) {
		Order o = orders.get(id);
		if (o != null) {
			// get the list of possible statuses of the order.
			// must correspond to strings.xml
			if (o.userStatusId == 0) {
				return newList;
			} else if (o.userStatusId == 1) {
				return progressList;
			}
		}
		// no selections
		return Arrays.asList();
	}

	@Override
	public int getStatusId(int id) {
		// OFS statuses are the status string ids themselves (see updateOrder)
		return id;
	}

	@Override
	public boolean checkOrderIsChildOfForeignTask(IOrder issue) {
		return false;
	}

	@Override
	public List<Integer> getFiltersItems() {
		// orders to display as list, labels must be in strings.xml
		return newList;
	}

	@Override
	public Single<List<IOrder>> getTaskList(int offset) {
		List<IOrder> list = new ArrayList<IOrder>();
		for (Order o : orders.values()) {
			if (o.getParentId() == offset) {
				list.add(o);
			}
		}
		return Single.just(list);
	}

	@Override
	public boolean isNetworkEnabled() {
		return true;
	}

	@Override
	public boolean isMineIssue(IOrder issue) {
		// all OFS orders are always "my own"
		return true;
	}

	@Override
	public boolean isInProgress(int issue_id) {
		return false;
	}

	/**
	 * Notes are queued before updateOrder runs, so the status and the comment go out in the same
	 * call.
	 */
	@Override
	public void updateOrderStatus(int id, int status, String notes) {
		// set status and add optional comment
		Order order = orders.get(id);
		if (order != null) {
			order.setStatusId(getStatusId(status));
			if (notes != null) {
				order.setNotes(notes);
			}
			updateOrder(id);
		}
	}

	@Override
	public List<CustomField> getEnabledCustomFields() {
		// no custom fields supported, so return empty container
		return new ArrayList<CustomField>();
	}

	/*
	 * receive an order from the server and change data accordingly
	 */
	public void onOfsMessage(OFS msg) {
		Order order = orders.get(msg.getId());
		if (order == null) {
			order = createOrder(msg);
			if (order == null) {
				// order is not assigned to current user -> ignore it
				return;
			}
			// insert order to our list
			orders.put(order.getId(), order);
		}
		// order configuration as key/value pairs
		HashMap<String, String> config = getConfigFromOrder(msg);
		// order status from the server
		order.statusId = msg.getStatus().getNumber();
		// current user's status
		User currentUser = ServiceManagers.get(UserManager.class).getCurrentUser();
		// If the current user is missing from the user list, the user status keeps its previous
		// value.
		for (OfsUser u : msg.getUsersList()) {
			if (u.getId() == currentUser.getId()) {
				order.userStatusId = u.getStatus().getNumber();
				break;
			}
		}

		// Fields absent from the message keep their previous values, so an update only overwrites
		// what it carries. Config keys "s", "d" and "p" set the subject, description and priority.
		if (msg.hasComment()) {
			order.notes = msg.getComment();
		}
		if (config.containsKey("s")) {
			order.subject = config.get("s");
		}
		if (config.containsKey("d")) {
			order.description = config.get("d");
		}
		if (config.containsKey("p")) {
			order.priority = config.get("p");
		}
		// pick up time is used as the start date
		if (msg.hasPickupTime()) {
			// Times are passed to Date as milliseconds since the epoch.
			order.start = new Date(msg.getPickupTime());
		}
		// delivery time is used as the due date
		if (msg.hasDeliveryTime()) {
			order.due = new Date(msg.getDeliveryTime());
		}
		// decision time is used as the creation date
		if (msg.hasDecisionTime()) {
			order.created = new Date(msg.getDecisionTime());
		}
		if (order != null) {
			// Removal is checked after all fields are applied. The observer is also told about
			// removed orders, so it must check isRemoved itself.
			if (order.isRemoved()) {
				// remove order from list
				orders.remove(order.getId());
			}
			// notify the observer about changes
			notifyChanged(order);
		}
	}

	/*
	 * create a new local order from the message
	 */
	private Order createOrder(OFS msg) {
		// Returns null when the current user is not among the order's users, so such orders are
		// never stored. The defaults set here are overwritten by onOfsMessage from the config
		// keys.
		Order order = new Order();
		getConfigFromOrder(msg);
		order.removed = false;
		order.id = msg.getId();
		boolean assigned = false;
		User currentUser = ServiceManagers.get(UserManager.class).getCurrentUser();
		for (OfsUser u : msg.getUsersList()) {
			if (u.getId() == currentUser.getId()) {
				order.userStatusId = u.getStatus().getNumber();
				assigned = true;
				break;
			}
		}
		if (assigned == false) {
			// order is not assigned to the current user
			return null;
		}
		order.subject = "No subject";
		order.description = "";
		order.priority = "Normal";
		// Without a decision time this is the protobuf default of 0, which is the epoch.
		order.created = new Date(msg.getDecisionTime());
		return order;
	}

	/*
	 * collect the key/value configuration entries of the message
	 */
	private HashMap<String, String> getConfigFromOrder(OFS msg) {
		// Entries lacking a key or a value are skipped. For a repeated key the last value wins.
		List<KeyValue> configs = msg.getConfigList();
		HashMap<String, String> configMap = new HashMap<String, String>(msg.getConfigCount());
		for (KeyValue kv : configs) {
			if (kv.hasKey() && kv.hasValue()) {
				configMap.put(kv.getKey(), kv.getValue());
			}
		}
		return configMap;
	}

	/*
	 * report changed order to the observer
	 */
	private void notifyChanged(Order order) {
		if (observer != null) {
			observer.orderUpdated(order);
		}
	}

	/*
	 * list of possible order status to display in menu
	 */
	public List<Integer> newList = Arrays.asList(R.string.redmine_status_in_progress,
			R.string.redmine_status_rejected);
	/**
	 * progressList is offered for user status 1. newList is offered for user status 0 and also
	 * serves as the filter list. The entries are string resource ids that updateOrder maps to
	 * actions, so both must change together.
	 */
	public List<Integer> progressList = Arrays.asList(R.string.redmine_status_closed,
			R.string.redmine_status_rejected);
	/*
	 * container for the orders received from the server
	 */
	public HashMap<Integer, Order> orders = new HashMap<Integer, Order>();
	/*
	 * receiver of order updates
	 */
	public IOfsObserver observer;
	/*
	 * network manager reference
	 */
	public ConnectionManager mConnectionManager;

	@Override
	public Set<MessageType> getHandledMessageTypes() {
		// Only Ofs messages are routed here, which is why handleMessage casts without a check.
		return new HashSet<>(Arrays.asList(MessageType.Ofs));
	}

	@Override
	public void handleMessage(MessageType messageType, MessageLite message) {
		OFS msg = (OFS) message;
		onOfsMessage(msg);
	}
}
