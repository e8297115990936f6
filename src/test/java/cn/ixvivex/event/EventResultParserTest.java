/*
 * Feeds raw JSON bodies with a chosen event id and HTTP status through
 * EventResultParser.processBody, then checks what it leaves on the CloudEvent: the failed flag,
 * the parsed model in data and, for a category page, the unchanged body in data2. Each case builds
 * a fresh event through parse, so nothing carries over between tests.
 */
package cn.ixvivex.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.ixvivex.model.internal.GameCommentList;
import cn.ixvivex.model.internal.GameInfoCategoryList;
import cn.ixvivex.model.internal.GameInfoLite;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventResultParserTest {

    /**
     * Sets id and statusCode before processBody because the tests show both steer the parse: the
     * id picks which model is built, and a status of 500 marks the event failed.
     */
    private static CloudEvent parse(int id, int status, String body) {
        CloudEvent event = new CloudEvent();
        event.id = id;
        event.statusCode = status;
        EventResultParser.processBody(body, event);
        return event;
    }

    @Test
    public void categoryPageBecomesModelsAndKeepsTheBody() {
        String body = "{\"total_count\":7,\"category_id\":3,\"items\":[{\"id\":11,\"name\":\"A\",\"icon\":\"http://h/a.png\"},"
                + "{\"id\":12,\"name\":\"B\",\"icon\":\"http://h/b.png\"}]}";
        CloudEvent event = parse(CloudEvent.EV_GET_GAMECATEGORYITEM, 200, body);
        assertFalse(event.failed);
        GameInfoCategoryList page = (GameInfoCategoryList) event.data;
        assertEquals(7, page.getTotalCount());
        assertEquals(3, page.getCategoryId());
        assertEquals(12, page.getGameInfos().get(1).getGameId());
        assertEquals("http://h/b.png", page.getGameInfos().get(1).getIconUrl());
        assertEquals(body, event.data2);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void topLevelArrayIsReadAsItems() {
        // The body is a JSON array rather than an object, yet it still comes back in data as a
        // list of GameInfoLite.
        CloudEvent event = parse(CloudEvent.EV_GET_GAMETODAY, 200, "[{\"id\":5,\"name\":\"C\"}]");
        assertEquals("C", ((List<GameInfoLite>) event.data).get(0).getName());
    }

    @Test
    public void commentPageWithoutContextKeepsItsGameAndCount() {
        // There is no context object in this body, yet game_id and total_count are still read and
        // failed stays false.
        CloudEvent event = parse(CloudEvent.EV_GET_GAMECOMMENT, 200, "{\"game_id\":101,\"total_count\":0}");
        assertFalse(event.failed);
        assertEquals(101, ((GameCommentList) event.data).getGameId());
        assertEquals(0, ((GameCommentList) event.data).getTotalCount());
    }

    @Test
    public void errorStatusOrBadBodyFails() {
        // With status 500 the msg text becomes data and data2 stays null, and a 200 whose body is
        // not JSON fails too.
        CloudEvent event = parse(CloudEvent.EV_GET_GAMETODAY, 500, "{\"msg\":\"boom\"}");
        assertTrue(event.failed);
        assertEquals("boom", event.data);
        assertEquals(null, event.data2);

        event = parse(CloudEvent.EV_GET_GAMETODAY, 200, "not json");
        assertTrue(event.failed);
    }
}
