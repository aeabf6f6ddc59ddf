// Stand-in for the FancyAlertDialog library (not served by any registry).
package com.shashank.sony.fancydialoglib;

public enum Animation { SLIDE }
