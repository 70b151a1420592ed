package ua.calteto.radiopark;

import static org.junit.Assert.assertEquals;

import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherLoadsTheGoodChannelsIntoTiles() {
        TileMenuActivity tiles = launch();

        TableLayout table = tiles.findViewById(R.id.content_frame);
        TableRow row = (TableRow) table.getChildAt(0);
        assertEquals(2, row.getChildCount());
        assertEquals("Alpha", ((TextView) row.getChildAt(0).findViewById(R.id.tile_text)).getText().toString());
        assertEquals("Beta", ((TextView) row.getChildAt(1).findViewById(R.id.tile_text)).getText().toString());
    }
}
