// Stand-in for MPAndroidChart (no registry here serves it): a vertical axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
