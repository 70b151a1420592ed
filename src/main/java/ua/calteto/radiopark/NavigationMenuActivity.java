/*
 * Base for screens with a slide-out drawer: onCreate takes the application object as the channel
 * source, and setContentView, after inflating the layout, fills the drawer with an "all channels"
 * entry followed by each channel's name. A tap wraps the chosen name in a DrawerItem and hands it
 * to the subclass's selectDrawerItem. setContentView must run after onCreate, because it reads
 * mChannelManager.
 */
package ua.calteto.radiopark;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

// Экран с выдвижным меню: "Все каналы" и список каналов по названию
public abstract class NavigationMenuActivity extends Activity {
    protected DrawerLayout mDrawer;
    protected AppCore mChannelManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChannelManager = (AppCore) getApplicationContext();
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Position 0 is always the all-channels entry, so channel k sits at position k+1; for
        // example, tapping position 2 names the second channel.
        final ArrayList<String> names = new ArrayList<>();
        names.add(getString(R.string.all_channels));
        for (ChannelData channel : mChannelManager.getChannels()) {
            names.add(channel.getName());
        }
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDrawerItem(new DrawerItem(names.get(position)));
            }
        });
    }

    protected abstract void selectDrawerItem(DrawerItem item);
}
