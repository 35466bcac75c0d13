/*
 * Pairs an icon's display name and resource ID with a selected flag that the constructor sets by
 * comparing IDs.
 */
package aj.jair.music.model;

public class Icon {

    private final String mIconName;
    private final int mIconID;
    private boolean mSelectedIcon;

    public Icon(String iconName, int iconID, int selectedIconID) {
        mIconName = iconName;
        mIconID = iconID;
        // Selected only when the IDs match, so Icon("a", 5, 5) starts selected and Icon("a", 5, 7)
        // does not.
        mSelectedIcon = (selectedIconID == iconID);
    }

    public String getIconName() {
        return mIconName;
    }

    public int getIconID() {
        return mIconID;
    }

    public void setSelectedIcon(boolean selectedIcon) {
        mSelectedIcon = selectedIcon;
    }

    public boolean isSelectedIcon() {
        return mSelectedIcon;
    }
}
