/*
 * Calls CloudApi directly and checks the CloudEvents it dispatches. A listener added before each
 * test stores every event, and await pumps the main looper until an event with the wanted id has
 * arrived, then returns the first one.
 */
package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;
import cn.ixvivex.model.internal.GameInfoCategoryList;
import cn.ixvivex.model.internal.GameInfoLite;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudApiTest extends AppTestBase {

    /**
     * The listener may add events while a waitFor stream iterates the list, so a copy-on-write
     * list is used.
     */
    private final List<CloudEvent> mEvents = new CopyOnWriteArrayList<CloudEvent>();
    private final CloudEventListener mListener = new CloudEventListener() {
        @Override
        public void onCloudEvent(CloudEvent evt) {
            mEvents.add(evt);
        }
    };

    @Before
    public void listen() {
        Global.init(RuntimeEnvironment.getApplication());
        CloudEventDispatcher.getInstance().add(mListener);
    }

    @After
    public void stopListening() {
        CloudEventDispatcher.getInstance().remove(mListener);
    }

    private CloudEvent await(final int id) throws Exception {
        waitFor(() -> mEvents.stream().anyMatch(e -> e.id == id));
        return mEvents.stream().filter(e -> e.id == id).findFirst().get();
    }

    @Test
    public void categoryPageIsTheSeedsGamesOfThatCategory() throws Exception {
        // The expected ids are the seed's category-2 games, in seed order.
        JSONArray games = sServer.getSeed().getJSONArray("games");
        List<Integer> expected = new ArrayList<Integer>();
        for (int i = 0; i < games.length(); i++) {
            if (games.getJSONObject(i).getInt("category") == 2) {
                expected.add(games.getJSONObject(i).getInt("id"));
            }
        }

        CloudApi.getGameCategoryItem(2, 1, 2);
        CloudEvent event = await(CloudEvent.EV_GET_GAMECATEGORYITEM);
        assertFalse(event.failed);
        GameInfoCategoryList page = (GameInfoCategoryList) event.data;
        assertEquals(expected.size(), page.getTotalCount());
        List<Integer> ids = new ArrayList<Integer>();
        for (GameInfoLite info : page.getGameInfos()) {
            ids.add(info.getGameId());
            // Icon URLs are absolute and point at the test server's host and port.
            assertTrue(info.getIconUrl().startsWith("http://127.0.0.1:" + sServer.getPort() + "/"));
        }
        // The page must hold exactly the second and third of those games, while its total counts
        // them all.
        assertEquals(expected.subList(1, 3), ids);
    }

    @Test
    public void unknownGameFailsWithTheServersMessage() throws Exception {
        // The id is not in the seed; the failed event carries an HTTP status of 400 or more and a
        // non-empty message as its data.
        CloudApi.getGameInfo("999999");
        CloudEvent event = await(CloudEvent.EV_GET_GAMEINFO);
        assertTrue(event.failed);
        assertTrue(event.statusCode >= 400);
        assertFalse(((String) event.data).isEmpty());
    }
}
