// Stand-in for the BoomMenu library: the listener told which button was chosen.
package com.nightonke.boommenu;

import com.nightonke.boommenu.BoomButtons.BoomButton;

public class OnBoomListenerAdapter {
    public void onClicked(int index, BoomButton boomButton) {
    }
}
