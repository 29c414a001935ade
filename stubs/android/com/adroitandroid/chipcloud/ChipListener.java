// Stand-in for ChipListener of the ChipCloud library (com.adroitandroid:chipcloud), which no
// registry reachable here serves. Written from the app's callers (SearchActivity).
package com.adroitandroid.chipcloud;

/**
 * Told when a chip of a {@link ChipCloud} is selected or deselected, by a tap or by
 * {@link ChipCloud#setSelectedChip(int)}.
 */
public interface ChipListener {
    void chipSelected(int index);

    void chipDeselected(int index);
}
