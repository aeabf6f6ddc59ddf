// Stand-in for the FancyAlertDialog library.
package com.shashank.sony.fancydialoglib;

public enum Icon { Visible, Gone }
