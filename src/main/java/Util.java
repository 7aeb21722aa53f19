public final class Util {
    /**
     * Returns a copy of values in ascending order; values itself is left as it is (callers pass
     * Inventory.equippedSlots, whose order is the equip positions).
     */
    public static final int[] sortValues(int[] values) {
        // A copy is sorted so the caller's equip order stays as it is; an empty array gives an
        // empty copy, and equal values keep their order.
        int[] sorted = new int[values.length];
        System.arraycopy(values, 0, sorted, 0, values.length);
        for (int i = 1; i < sorted.length; i++) {
            int value = sorted[i];
            int j = i - 1;
            while (j >= 0 && sorted[j] > value) {
                sorted[j + 1] = sorted[j];
                j--;
            }
            sorted[j + 1] = value;
        }
        return sorted;
    }
}
