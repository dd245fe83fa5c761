/*
 * Counts network bytes per message type in one shared map. Each key packs three things: the raw
 * type, plus 100 for TCP, plus 1000 when isServer is set, which typeToString reads back as
 * received. record adds to the map and getUsage copies it, both while holding sMutex. save merges
 * totals stored in SharedPreferences into the map on its first call only, then writes the whole
 * map back as JSON.
 */
package com.norvivex.flex.features.trafic_usage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norvivex.flex.R;
import com.norvivex.flex.service.NorvivexProtocol;

import java.util.HashMap;

public class TrafficRecorder {
    public static boolean first = false;
    public static final Object sMutex = new Object(); // Singleton mutex (protects all static members)
    public static final int TCP_TYPE_OFFSET = 100;
    public static final int RECEIVE_TYPE_OFFSET = 1000;
    /**
     * The only instance the static methods read or write; its map is touched only while sMutex is
     * held.
     */
    public static TrafficRecorder sSingelton = new TrafficRecorder();

    public HashMap<Integer, Long> mUsage = new HashMap<>();

    /**
     * Example: type 4 with a 100-byte payload over TCP and isServer true gives size 140 and key 4
     * + 100 + 1000 = 1104; a second identical call makes that entry 280.
     */
    public static void record(int type, long payloadSize, boolean useTcp, boolean isServer) {
        long size = payloadSize + (useTcp ? 40 : 28); // transfer 40 bytes for TCP and 28 bytes for UDP extra

        // Keys decode uniquely only while type stays below 100, since a larger type would overlap
        // the TCP and received ranges.
        int t = type + (useTcp ? TCP_TYPE_OFFSET : 0) + (isServer ? RECEIVE_TYPE_OFFSET : 0);
        synchronized (sMutex) {
            Long cur = sSingelton.mUsage.get(t);
            long now = (cur != null ? cur : 0) + size;
            sSingelton.mUsage.put(t, now);
        }
    }

    public static String typeToString(int type, Context context) {
        // Offsets are removed largest first: 1104 is marked received and becomes 104, which is
        // marked TCP and becomes type 4.
        boolean received = type >= RECEIVE_TYPE_OFFSET;
        type = received ? type - RECEIVE_TYPE_OFFSET : type;
        boolean tcp = type >= TCP_TYPE_OFFSET;
        type = tcp ? type - TCP_TYPE_OFFSET : type;

        String typeStr = "";

        if (tcp) {
            NorvivexProtocol.MessageType[] mtConstants = NorvivexProtocol.MT_CONSTANTS;
            // TCP types index NorvivexProtocol.MT_CONSTANTS by position; a type past its end gets
            // the unknown label.
            typeStr = type >= mtConstants.length ? context.getString(R.string.traffic_recorder_unknown) : mtConstants[type].name();
        } else {
            switch (type) {
                case 1: {
                    typeStr = context.getString(R.string.traffic_recorder_ping);
                    break;
                }
                case 4: {
                    typeStr = context.getString(R.string.traffic_recorder_opus);
                    break;
                }
                default: {
                    typeStr = context.getString(R.string.traffic_recorder_voice);
                    break;
                }
            }
        }
        return String.format("%s %s %s", received ? context.getString(R.string.traffic_recorder_received) : context.getString(R.string.traffic_recorder_sent), tcp ? context.getString(R.string.traffic_recorder_tcp) : context.getString(R.string.traffic_recorder_udp), typeStr);
    }

    public static String lengthToString(long size) {
        int z = 0;
        double sizef = size;
        // Divides by 1024 while the value exceeds 1000, at most three times: 1500000 becomes
        // 1464.84 and then 1.431, printed as 1.431 MB, while exactly 1000 stays 1000.000 B.
        while(sizef > 1000 && z < 3) {
            z++;
            sizef /= 1024.0;
        }

        String endStr = "B"; // Start with Bytes
        switch (z) {
            case 1: endStr = "kB"; break;
            case 2: endStr = "MB"; break;
            case 3: endStr = "GB"; break;
        }

        return String.format("%.3f %s", sizef, endStr);
    }
    public static void save(Context context) {
        synchronized (sMutex) {
            Gson gson = new Gson();

            SharedPreferences sharePref = context.getSharedPreferences("traffic_usage", Context.MODE_PRIVATE);
            // first is static and set before the restore, so stored totals are merged once per
            // process even if the restore throws; later calls only overwrite the stored value.
            if(!first) {
                first = true;
                // Restore old usage
                try {
                    String s = sharePref.getString("traffic_usage", "oopsDintWork");
                    HashMap<Integer, Long> tmp = gson.fromJson(s, new TypeToken<HashMap<Integer, Long>>() {}.getType());
                    // Restored totals are added to counts already recorded in this process, not
                    // swapped in for them. If the stored text does not parse, Gson throws or
                    // returns null, and the catch skips the merge.
                    for(int key : tmp.keySet()) {
                        Long oldValue = sSingelton.mUsage.get(key);
                        oldValue = oldValue != null ? oldValue : 0;
                        sSingelton.mUsage.put(key, oldValue + tmp.get(key));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String usage = gson.toJson(sSingelton.mUsage);
            sharePref.edit().putString("traffic_usage", usage).apply();
        }
    }

    public static HashMap<Integer, Long> getUsage() {
        HashMap<Integer, Long> tmp = new HashMap<>();
        synchronized (sMutex) {
            // Copies under the lock so callers can iterate the result while record keeps changing
            // the live map.
            for(int t : sSingelton.mUsage.keySet()) {
                tmp.put(t, sSingelton.mUsage.get(t));
            }
        }
        return tmp;
    }
}
