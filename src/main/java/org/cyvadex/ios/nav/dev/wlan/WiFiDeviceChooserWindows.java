/*
 * Shows a blocking adapter-picker dialog whose size comes from configuration. doInitialize
 * registers two checkers in ConfigManager.store, and these parse incoming values into width and
 * height. choose then builds a DevicePickerPanel of that size, parks the calling thread on waiter
 * until the panel's callback releases it, and reports whether the user cancelled. A confirmed
 * choice made while AbstractService.instanceCount is non-zero sets the shared
 * WiFiDriverImpl.counter to one above its value at entry. WiFiDeviceImpl.applyConfiguration reads
 * that counter to decide whether to forward configuration. The strings table used for prompts and
 * keys is filled once, by the static initializer.
 */
package org.cyvadex.ios.nav.dev.wlan;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.common.dev.AbstractDevice;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.ThreadWaiter;
import org.cyvadex.ios.gui.app.DevicePickerPanel;

/**
 * Предоставляет интерактивную компоненту для выбора адаптера сети доступа.<p>
 * <i>Класс предназначен для выполнения в кадре ОС, поддерживающей GUI.</i><p>
 */
public class WiFiDeviceChooserWindows extends AbstractDevice
{
    /**
     * Default dialog size. It is read only when choose constructs the panel, so a change through
     * the config checkers takes effect at the next choose.
     */
    public int width = 320;
    public int height = 240;
    /**
     * One waiter serves every call of choose. The panel receives it as its callback, and choose
     * blocks on it.
     */
    public ThreadWaiter waiter = new ThreadWaiter();
    
    /**
     * Настраивает ширину диалогового окна.
     * @param value Ширина диалогового окна.
     */
    public static void setWidth(WiFiDeviceChooserWindows chooser, int value)
    {
        // The value is stored unchecked, so zero or negative sizes pass through to the next panel.
        chooser.width = value;
    }

    /**
     * Настраивает высоту диалогового окна.
     * @param value Высота диалогового окна.
     */
    public static void setHeight(WiFiDeviceChooserWindows chooser, int value)
    {
        chooser.height = value;
    }

    /**
     * Показывает диалог выбора и ожидает его закрытия.
     * @return false, если выбор отменён.
     */
    public boolean choose()
    {
        // The counter is captured before blocking, so the later assignment is relative to the
        // value at entry and not to any change made while the dialog was open.
        int save = WiFiDriverImpl.counter;
        DevicePickerPanel dip = new DevicePickerPanel(width,height);
        // The panel is initialized and given its callback before it becomes visible, so a close
        // that happens right after showing can still release the waiter.
        dip.initialize();
        dip.setCallback(waiter);
        dip.setVisible(true);
        dip.showMessage(strings[0]);
        // The calling thread stays here until the panel signals the waiter; if the panel never
        // does, choose never returns.
        waiter.await();
        dip.setVisible(false);
        if (dip.isCancelled())
            return false;
        else
        {
            // Runs only for a confirmed choice. For example, with 2 in the counter at entry, it
            // becomes 3, whatever happened to it in between.
            if (AbstractService.instanceCount != 0)
                WiFiDriverImpl.counter = save + 1;
            return true;
        }
    }
    
    /**
     * Регистрирует обработчики параметров размера окна.
     */
    public boolean doInitialize()
    {
        // Registers the width handler under strings[2] with strings[1]. The height handler below
        // passes its pair in the other order, strings[3] then strings[4].
        ConfigManager.store.putChecked(strings[2],strings[1],new ValueChecker()
        {
            public boolean check(String k, String v)
            {
                // A non-numeric value makes Integer.parseInt throw NumberFormatException instead
                // of the checker returning false.
                setWidth(WiFiDeviceChooserWindows.this,Integer.parseInt(v));
                // Any value that parses as an int is accepted.
                return true;
            }            
        });
        ConfigManager.store.putChecked(strings[3],strings[4],new ValueChecker()
        {
            public boolean check(String k, String v)
            {
                setHeight(WiFiDeviceChooserWindows.this,Integer.parseInt(v));
                return true;
            }            
        });
        return true;
    }
    
//---------------------------------------------------------------------------------------
    
    public static final String[] strings;
    
    // Декодирование строковых констант.
    static
    {
        // Fills the five slots one per pass. The first pass runs in the default branch (i = -1)
        // and writes slot 0. Cases 0, 1 and 2 then write slots 1, 2 and 3, and case 3 writes slot
        // 4 and leaves the loop.
        String[] oo = new String[5];
        String s = "";
        int i = -1;
        int l = 0;
        decode:
        for (;;)
        {
            char[] cc = s.toCharArray();
            // The key depends on the position modulo 5. A remainder of 0 selects 30, 1 selects
            // 110, 2 selects 112, 3 selects 28 and 4 selects 32, so position 7 (remainder 2) is
            // XORed with 112.
            for (int i2 = 0, s2 = cc.length; s2 > i2; ++i2)
                cc[i2] = (char)(cc[i2] ^ (((i2 % 5) != 0) ? ((i2 % 5) != 1) ? ((i2 % 5) != 2) ?
                    ((i2 % 5) != 3) ? 32 : 28 : 112 : 110 : 30));
            switch (i)
            {
            case 0:
                oo[l] = new String(cc).intern();
                s = "";
                i = 1;
                l = 2;
                continue;
            case 1:
                oo[l] = new String(cc).intern();
                s = "";
                i = 2;
                l = 3;
                continue;
            case 2:
                oo[l] = new String(cc).intern();
                l = 4;
                s = "";
                i = 3;
                continue;
            case 3:
                oo[l] = new String(cc).intern();
                break decode;
            default:
                oo[l] = new String(cc).intern();
                s = "";
                i = 0;
                l = 1;
                continue;
            }
        }
        // Assigned only after every slot has been written.
        strings = oo;
    }

}
