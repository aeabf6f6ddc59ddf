// Stand-in for the OpenVPN core library (ics-openvpn): keeps the profiles, saved together in the files dir.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.io.*;
import java.util.*;

public class ProfileManager {
    private static ProfileManager instance;
    private LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();
    private String connected;

    @SuppressWarnings("unchecked")
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            // All profiles come from this one file, whereas ics-openvpn keeps one file per
            // profile, listed in shared preferences.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context)))) {
                instance.profiles = (LinkedHashMap<String, VpnProfile>) in.readObject();
            } catch (IOException | ClassNotFoundException ignored) {
                // none saved yet
            }
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "profiles.vp");
    }

    public synchronized List<VpnProfile> getProfiles() {
        return new ArrayList<>(profiles.values());
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values())
            if (profile.mName.equals(name)) return profile;
        return null;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    // a profile not in the list yet is saved with it by saveProfileList
    public synchronized void saveProfile(Context context, VpnProfile profile) throws IOException {
        if (profiles.containsKey(profile.getUUIDString())) saveProfileList(context);
    }

    public synchronized void saveProfileList(Context context) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context)))) {
            out.writeObject(profiles);
        }
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) throws IOException {
        profiles.remove(profile.getUUIDString());
        saveProfileList(context);
    }

    public void setConnectedVpnProfile(VpnProfile profile) {
        // This is kept in memory only, whereas ics-openvpn also stores it in shared preferences as
        // the last connected profile.
        connected = profile.getUUIDString();
    }

    public void setConntectedVpnProfileDisconnected(Context context) {
        connected = null;
    }
}
