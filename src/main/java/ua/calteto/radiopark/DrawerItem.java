package ua.calteto.radiopark;

// One entry of the navigation drawer's list
public class DrawerItem {
    private String mItemName;

    public DrawerItem(String itemName) {
        mItemName = itemName;
    }

    public String getItemName() {
        return mItemName;
    }
}
