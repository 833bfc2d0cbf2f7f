package com.example.phonesensor;

/**
 * 互相关对齐：把一条光谱移到与参考光谱互相关最大的位置.
 */
public class CrossCorrelation {
    private final float[] reference;

    public CrossCorrelation(float[] reference) {
        this.reference = reference;
    }

    /**
     * Finds the shift of data against the reference that gives the highest cross-correlation and
     * returns data moved by it, same length; positions moved in from outside stay 0.
     */
    public float[] compensate(float[] data) {
        int n = Math.min(reference.length, data.length);
        int bestShift = 0;
        double best = Double.NEGATIVE_INFINITY;
        for (int shift = -(n - 1); shift < n; shift++) {
            double sum = 0;
            for (int i = Math.max(0, -shift); i < Math.min(n, n - shift); i++) {
                sum += reference[i] * data[i + shift];
            }
            if (sum > best || (sum == best && Math.abs(shift) < Math.abs(bestShift))) {
                best = sum;
                bestShift = shift;
            }
        }
        float[] aligned = new float[data.length];
        for (int i = 0; i < data.length; i++) {
            int source = i + bestShift;
            if (source >= 0 && source < data.length) {
                aligned[i] = data[source];
            }
        }
        return aligned;
    }
}
