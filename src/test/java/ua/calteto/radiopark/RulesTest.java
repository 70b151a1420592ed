/*
 * Checks small rules outside the screens. A vote answer that isn't JSON reports the plain rating
 * error. A relative cover link is passed on as null while its track id still comes through.
 * getClearedUrl strips scheme, www and trailing slash but gives null for other schemes.
 */
package ua.calteto.radiopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RulesTest extends AppTest {
    @Test
    public void failedVoteAndInvalidCoverLink() {
        String[] got = new String[2];
        pages.put("/bad", "Service unavailable");
        LinkDownloader.sendLike(base + "/bad", new LinkDownloader.onRatingResultListener() {
            public void onRatingResult(int up, int down) {
                got[0] = "result";
            }

            public void onRatingError() {
                got[0] = "error";
            }

            public void onRatingError(int up, int down, String errorMsg) {
                got[0] = errorMsg;
            }
        });
        // got[0] is read right after the call, so sendLike must deliver its callback before it
        // returns.
        assertEquals("error", got[0]);

        pages.put("/h1", "{\"results\":[{\"all_music_id\":7,\"img_medium_url\":\"cover.png\"}]}");
        LinkDownloader.downloadPictureLink(base + "/h1", (imgUrl, id) -> {
            got[0] = imgUrl;
            got[1] = String.valueOf(id);
        });
        assertNull(got[0]);
        assertEquals("7", got[1]);
    }

    @Test
    public void clearedSiteUrl() {
        assertEquals("a.example", Utils.getClearedUrl("http://a.example/"));
        assertEquals("a.example/x", Utils.getClearedUrl("https://www.a.example/x"));
        assertEquals("a.example", Utils.getClearedUrl("https://a.example"));
        assertNull(Utils.getClearedUrl("ftp://a.example"));
    }
}
