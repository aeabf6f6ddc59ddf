// Stand-in for the BoomMenu library: the button that was chosen.
package com.nightonke.boommenu.BoomButtons;

public class BoomButton {
    public final int index;

    public BoomButton(int index) {
        this.index = index;
    }
}
