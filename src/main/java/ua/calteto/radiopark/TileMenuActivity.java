/*
 * Shows every channel as a tile in a grid of three tiles per row, each tile a quarter of the
 * screen height tall. Tapping a tile or a drawer entry stores the channel index in
 * `PlayerService.currentChannelNum`, then opens the player screen with autostart and closes this
 * one. On creation the activity records itself as `AppCore`'s current activity, which the player
 * notification checks in order to hide its play button. Back asks for confirmation, then stops the
 * player service and ends the process.
 */
package ua.calteto.radiopark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class TileMenuActivity extends NavigationMenuActivity {
    private static final int TILES_IN_COLUMN = 4;
    private static final int TILES_IN_ROW = 3;

    /**
     * Width 0 with weight 1 makes each tile take an equal share of its row's weight sum of 3, so a
     * short last row leaves empty space instead of stretching its tiles.
     */
    private RelativeLayout getTile(Bitmap image, String text) {
        RelativeLayout tile = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_tile, null, false);
        ImageView imageView = (ImageView) tile.findViewById(R.id.tile_icon);
        imageView.setImageBitmap(image);

        TextView textView = (TextView) tile.findViewById(R.id.tile_text);
        textView.setText(text);

        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.width = 0;
        params.weight = 1.0f;
        // Height is a quarter of the full display height in pixels, so four rows span one screen
        // and further rows scroll.
        params.height = Utils.getScreenHeightPixels(getApplicationContext())/TILES_IN_COLUMN;

        tile.setLayoutParams(params);
        return tile;
    }
    @Override
    protected void onResume() {
        super.onResume();
        PlayerService.playerStarted = false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tile_menu);

        ArrayList<ChannelData> channels = ((AppCore) getApplicationContext()).getChannels();
        ((AppCore) getApplicationContext()).setCurrentActivity(this.getClass());
        TableLayout table = (TableLayout) findViewById(R.id.content_frame);
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        TableRow tableRow = new TableRow(TileMenuActivity.this);
        tableRow.setLayoutParams(rowParams);
        tableRow.setWeightSum(TILES_IN_ROW);
        for (int i = 0; i < channels.size(); i++) {
            RelativeLayout channelBtn = getTile(channels.get(i).getLogo(), channels.get(i).getName());
            // Copies the loop index into a final local, which the click listener can capture.
            final int channelIndex = i;
            channelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayerService.currentChannelNum = channelIndex;
                    openPlayerActivity();
                }
            });
            tableRow.addView(channelBtn);

            // Adds the row after every third tile and after the last tile. For 7 channels, rows
            // close at i = 2, 5 and 6, giving rows of 3, 3 and 1 tiles. With no channels, no row
            // is added.
            if ((i + 1) % TILES_IN_ROW == 0 || i == channels.size() - 1) {
                table.addView(tableRow);

                tableRow = new TableRow(TileMenuActivity.this);
                tableRow.setLayoutParams(rowParams);
                tableRow.setWeightSum(TILES_IN_ROW);
            }
        }
    }

    @Override
    public void onBackPressed() {
        final Activity activity = TileMenuActivity.this;
        new AlertDialog.Builder(this).setTitle(R.string.exit).setMessage(R.string.exit2).setNegativeButton(R.string.noo, null)
                .setPositiveButton(R.string.yess, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The stop-service broadcast goes out before `System.exit`, so the service
                        // is asked to stop its playback.
                        PlayerService.stopService(activity);
                        activity.finish();
                        System.exit(0);

                    }
                }).create().show();
    }

    private void openPlayerActivity() {
        Intent player = new Intent(getApplicationContext(), PlayerActivity.class);
        // The autostart extra asks `PlayerActivity` to begin playing as soon as it opens.
        player.putExtra("autostart", true);
        startActivity(player);
        // Finishing means the back key on the player screen does not return to this grid.
        finish();
    }

    @Override
    protected void selectDrawerItem(DrawerItem item) {
        // The all-channels entry only closes the drawer. Any other entry is matched to a channel
        // by name; if none matches, `currentChannelNum` keeps its old value and the player still
        // opens.
        if (!getString(R.string.all_channels).equals(item.getItemName())) {
            for(int channel = 0; channel < mChannelManager.getChannels().size(); channel++) {
                if (mChannelManager.getChannels().get(channel).getName().equals(item.getItemName())) {
                    PlayerService.currentChannelNum = channel;
                    Log.d("NavigationDrawer", String.format("%d channel item has been selected", channel));
                    break;
                }
            }
            openPlayerActivity();
        }
        mDrawer.closeDrawers();
    }
}
