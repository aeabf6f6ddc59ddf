// Stand-in for the OpenVPN core library (ics-openvpn): hands the connection's state and byte counts to its listeners.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static String lastMessage = "";
    private static long totalIn, totalOut;

    public static void addStatusListener(StateListener listener) {
        addStateListener(listener);
    }

    public static void addStateListener(StateListener listener) {
        // This only adds the listener, whereas ics-openvpn also sends a new listener the last
        // state at once.
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        // Likewise no current counts are sent to the new listener, as ics-openvpn does.
        if (!byteCountListeners.contains(listener)) byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static String getLastCleanLogMessage(Context context) {
        return lastMessage;
    }

    public static void updateStateString(String state, String message, ConnectionStatus level) {
        lastMessage = message;
        for (StateListener listener : stateListeners) listener.updateState(state, message, 0, level);
    }

    public static void addByteCount(long diffIn, long diffOut) {
        long in, out;
        synchronized (VpnStatus.class) {
            in = totalIn += diffIn;
            out = totalOut += diffOut;
        }
        for (ByteCountListener listener : byteCountListeners) listener.updateByteCount(in, out, diffIn, diffOut);
    }
}
