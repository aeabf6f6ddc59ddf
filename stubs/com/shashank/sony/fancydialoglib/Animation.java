// Stand-in for the FancyAlertDialog library.
package com.shashank.sony.fancydialoglib;

public enum Animation { SLIDE }
