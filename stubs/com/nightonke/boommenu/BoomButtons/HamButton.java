// Stand-in for the BoomMenu library: a menu entry with a title, a subtitle, an image and a colour.
package com.nightonke.boommenu.BoomButtons;

public class HamButton {
    public static class Builder {
        public String normalText;
        public String subNormalText;
        public int normalImageRes;
        public int pieceColorRes;

        public Builder normalText(String text) { normalText = text; return this; }

        public Builder subNormalText(String text) { subNormalText = text; return this; }

        public Builder normalImageRes(int res) { normalImageRes = res; return this; }

        public Builder pieceColorRes(int res) { pieceColorRes = res; return this; }
    }
}
