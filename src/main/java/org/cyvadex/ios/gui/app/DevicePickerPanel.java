/*
 * Shows a full-screen dialog listing the adapters in adapters, lets the user confirm or cancel,
 * writes the confirmed choice to the config store and wakes a waiting thread through callback.
 * initialize loads the label texts, then builds an input panel (label, device list, label, text
 * field) and a button panel whose two buttons report back to onItemSelected. populateDevices fills
 * the list and the type-to-name map that onItemSelected later reads. adapters must be set before
 * initialize, and callback before any button press, because both are read without a null check on
 * the press path.
 */
package org.cyvadex.ios.gui.app;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.ThreadWaiter;
import org.cyvadex.ios.gui.BorderLayout;
import org.cyvadex.ios.gui.ButtonControl;
import org.cyvadex.ios.gui.Color;
import org.cyvadex.ios.gui.ContainerControl;
import org.cyvadex.ios.gui.FullScreenDialog;
import org.cyvadex.ios.gui.Insets;
import org.cyvadex.ios.gui.ItemListener;
import org.cyvadex.ios.gui.LabelControl;
import org.cyvadex.ios.gui.LayoutSpec;
import org.cyvadex.ios.gui.ListControl;
import org.cyvadex.ios.gui.NullLayoutBehavior;
import org.cyvadex.ios.gui.PaddedTextControl;
import org.cyvadex.ios.gui.TextEvent;

public class DevicePickerPanel extends FullScreenDialog implements ItemListener {
    public String okLabel;
    public String cancelLabel;
    public String nameLabel;
    public String descLabel;

    public ThreadWaiter callback;

    /**
     * Source of the list entries; when still null at initialize, the list stays empty and
     * disabled.
     */
    public DeviceAdapterInfo[] adapters;

    /**
     * Set by a cancel press and cleared by a confirm press or by showMessage; read through
     * isCancelled.
     */
    public boolean cancelled = false;
    public ListControl deviceList;
    public PaddedTextControl inputField;
    public ButtonControl okButton;
    public ButtonControl cancelButton;
    /**
     * Maps each adapter type shown in the list to its adapter name; an entry whose type was null
     * is shown by name and has no key here.
     */
    public final Hashtable deviceMap;
    public static Logger log;

    /**
     * The toggle value is read before the body and flipped only when the shared counter is
     * non-zero, so a zero counter leaves it unchanged.
     */
    public DevicePickerPanel(int width, int height) {
        super();
        boolean flag = toggle;

        setSize(width, height);
        setLayout(new BorderLayout());
        this.deviceMap = new Hashtable();
        if (AbstractService.isTimeToCountInstances != 0) {
            toggle = !flag;
        }
    }

    /**
     * One spec object is reused for all four rows, so values not reset carry over: after the list
     * row, gravity stays 1, and the text field keeps the margins (10,10,5,10) and weight 0 set for
     * the label above it.
     */
    private ContainerControl buildInputPanel() {
        ContainerControl panel = new ContainerControl();

        NullLayoutBehavior behavior = new NullLayoutBehavior();
        panel.setLayout(behavior);

        LayoutSpec spec = new LayoutSpec();

        LabelControl nameField = new LabelControl(nameLabel);
        spec.left = 0;
        spec.top = 0;
        spec.width = 1;
        spec.height = 1;
        spec.weight = 0;
        spec.margins = new Insets(10, 10, 5, 10);

        behavior.layoutChild(nameField, spec);
        panel.addChild(nameField);

        // The list is created and filled here, during initialize, so adapters must already hold
        // the devices.
        this.deviceList = new ListControl();
        populateDevices();

        spec.gravity = 1;
        spec.left = 0;
        spec.top = 1;
        spec.width = 1;
        spec.height = 1;
        spec.margins = new Insets(5, 10, 10, 10);

        behavior.layoutChild(this.deviceList, spec);
        panel.addChild(this.deviceList);

        LabelControl descField = new LabelControl(descLabel);
        spec.left = 0;
        spec.top = 2;
        spec.width = 1;
        spec.height = 1;

        spec.margins = new Insets(10, 10, 5, 10);
        spec.weight = 0;

        behavior.layoutChild(descField, spec);
        panel.addChild(descField);

        // The text field is added to the dialog itself and then to the panel.
        this.inputField = new PaddedTextControl("", 3, 25, 2);
        this.inputField.setBackground(Color.WHITE);

        addChild(this.inputField);

        spec.left = 0;
        spec.top = 3;
        spec.width = 1;
        spec.height = 1;

        behavior.layoutChild(this.inputField, spec);
        panel.addChild(this.inputField);

        return panel;
    }

    /**
     * Both buttons send their events to this dialog, whose onItemSelected tells them apart by
     * their label text.
     */
    private ContainerControl buildButtonPanel() {
        this.cancelButton = new ButtonControl(cancelLabel);
        this.okButton = new ButtonControl(okLabel);

        this.cancelButton.addListener(this);
        this.okButton.addListener(this);

        ContainerControl panel = new ContainerControl();
        panel.addChild(this.cancelButton);
        panel.addChild(this.okButton);

        return panel;
    }

    /**
     * Must run before the panels are built, because the controls take their labels at construction
     * and onItemSelected compares button text against okLabel and cancelLabel.
     */
    private void loadStrings() {
        this.nameLabel = texts[9];

        this.descLabel = texts[7];
        this.cancelLabel = texts[8];
        this.okLabel = texts[6];
    }

    // Logs the known adapters, then fills the list and the type-to-name map from them.
    private boolean populateDevices() {
        // Traced with toggle false: the list is disabled and cleared, each adapter is logged with
        // its index, count becomes the array length, then each adapter is added and the list is
        // enabled again; for an empty array count is 0 and nothing is added.
        boolean isTime = toggle;
        log.debug(texts[11]);
        int j = 0;
        this.deviceList.setEnabled(false);
        this.deviceList.clearItems();

        // Returns false with the list left cleared and disabled.
        if (this.adapters == null) {
            return false;
        }

        log.info(texts[13]);
        int length = this.adapters.length;
        int count;
        summary: {
            int i;
            if (!isTime) {
                // With toggle false this loop runs only for an empty array, where it sets count to
                // 0 and skips the logging loop below.
                for (i = 0; i >= length; i++) {
                    log.info(texts[13]);
                    log.debug(texts[14] + this.adapters.length);
                    count = this.adapters.length;
                    if (!isTime) {
                        break summary;
                    }
                }
            } else {
                i = 0;
            }
            // Logs adapter i, then advances i until it reaches the length, at which point count is
            // set and the loop ends.
            entries: while (true) {
                log.info(i + texts[12] + this.adapters[i].getType() +
                        " " + this.adapters[i].getName());
                do {
                    if (++i < length) {
                        continue entries;
                    }
                    log.info(texts[13]);
                    log.debug(texts[14] + this.adapters.length);
                    count = this.adapters.length;
                } while (isTime);
                break;
            }
        }
        if (isTime || j < count || isTime) {
            do {
                String deviceType = this.adapters[j].getType();
                String deviceName = this.adapters[j].getName();

                entry: {
                    // A null type shows the name instead and records no map entry; an adapter with
                    // both null is skipped.
                    if (deviceType == null) {
                        if (deviceName == null) {
                            break entry;
                        }
                        this.deviceList.addItem(deviceName);
                        if (!isTime) {
                            break entry;
                        }
                    }

                    // For a repeated type the key stays the same, so the map keeps the name of the
                    // last adapter with that type while the list shows the type once per adapter.
                    if (this.deviceMap.containsKey(deviceType)) {
                        deviceType = deviceType + "";
                        this.deviceMap.put(deviceType, deviceName);
                        if (isTime) {
                            this.deviceMap.put(deviceType, deviceName);
                        }
                    } else {
                        this.deviceMap.put(deviceType, deviceName);
                    }
                    log.info(texts[10] + j + texts[12] +
                            deviceType + " " +
                            deviceName);
                    this.deviceList.addItem(deviceType);
                }

                j++;
            } while (j < count || isTime);
        }

        this.deviceList.setEnabled(true);

        return true;
    }

    /**
     * Prepares the dialog for another round: the OK button is enabled again, the text field gets
     * the message, and the cancelled flag is cleared.
     */
    public void showMessage(String message) {
        boolean flag = toggle;
        if (!this.okButton.isEnabled()) {
            this.okButton.setEnabled(true);
        }
        // The style range runs from 0 to the field's default width times its default height.
        this.inputField.setStyle(message, 0, this.inputField
                .getDefaultWidth() * this.inputField.getDefaultHeight());
        this.cancelled = false;
        if (flag) {
            AbstractService.isTimeToCountInstances++;
        }
    }

    public void setCallback(ThreadWaiter callback) {
        this.callback = callback;
    }

    @Override
    public void onItemSelected(TextEvent event) {
        boolean limit = toggle;
        String actionCommand = event.getText();
        if (actionCommand.equalsIgnoreCase(this.cancelLabel)) {
            this.callback.wakeUp();
            this.cancelled = true;
            if (!limit) {
                return;
            }
        }
        if (actionCommand.equalsIgnoreCase(this.okLabel)) {
            String address = this.deviceList.getSelectedItem();

            // With nothing selected, OK only disables the button and the waiter is not woken.
            if ((address != null) && (address.length() != 0)) {
                boolean mapped = this.deviceMap.containsKey(address);
                if (mapped) {
                    String dev = (String) this.deviceMap.get(address);
                    ConfigManager.store.putProperty(texts[2], dev);

                    log.debug(texts[3] + address + texts[0] +
                            dev);
                }
                if (!mapped || limit) {
                    ConfigManager.store.putProperty(texts[2], address);
                    log.debug(texts[1] + address);
                }

                this.callback.wakeUp();
            }

            // OK stays disabled until showMessage enables it again, so a second press cannot store
            // a new value in the meantime.
            this.okButton.setEnabled(false);
            this.cancelled = false;
        }
    }

    /**
     * Builds the panels in this order because buildInputPanel and buildButtonPanel read the labels
     * set by loadStrings; always returns true.
     */
    public boolean initialize() {
        loadStrings();

        ContainerControl panel = buildInputPanel();
        addChild(panel, texts[5]);

        panel = buildButtonPanel();
        addChild(panel, texts[4]);

        return true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public static final String[] texts;

    /**
     * Only a one-character input is changed here; longer input is returned as its plain character
     * array.
     */
    public static char[] toXorChars(String in) {
        char[] xorChars = in.toCharArray();
        if (xorChars.length == 1) {
            xorChars[0] ^= 72;   // ^= H
        }
        return xorChars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5 and
     * returns the interned result; applying the same keys twice gives back the input.
     */
    public static String xorDecrypt(char[] xorChars) {
        final int length = xorChars.length;
        int key;
        for (int i = 0; length > i; i++) {
            final char c = xorChars[i];
            switch (i % 5) {
            case 0:
                key = 3;
                break;
            case 1:
                key = 122;
                break;
            case 2:
                key = 61;
                break;
            case 3:
                key = 109;
                break;
            default:
                key = 72;
                break;
            }
            xorChars[i] = (char) (c ^ key);
        }
        return new String(xorChars).intern();
    }

    // Decodes the string table, then sets up the logger.
    static {
        // Runs once at class load, so texts and log are ready before any constructor or method
        // uses them.
        String[] strings = new String[15];
        strings[0] = xorDecrypt(toXorChars(""));
        strings[1] = xorDecrypt(toXorChars(""));
        strings[2] = xorDecrypt(toXorChars(""));
        strings[3] = xorDecrypt(toXorChars(""));
        strings[4] = xorDecrypt(toXorChars(""));
        strings[5] = xorDecrypt(toXorChars(""));
        strings[6] = xorDecrypt(toXorChars(""));
        strings[7] = xorDecrypt(toXorChars(""));
        strings[8] = xorDecrypt(toXorChars(""));
        strings[9] = xorDecrypt(toXorChars(""));
        strings[10] = xorDecrypt(toXorChars(""));
        strings[11] = xorDecrypt(toXorChars(""));
        strings[12] = xorDecrypt(toXorChars(""));
        strings[13] = xorDecrypt(toXorChars(""));
        strings[14] = xorDecrypt(toXorChars(""));
        texts = strings;
        log = Logger.getLogger(xorDecrypt(toXorChars("")));
    }

    // Shared flag; flipped when AbstractService.isTimeToCountInstances is non-zero.
    public static boolean toggle;

}
