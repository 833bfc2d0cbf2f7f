// Stand-in for MPAndroidChart (no registry here serves it): charts here are drawn whole, with no animation.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
}
