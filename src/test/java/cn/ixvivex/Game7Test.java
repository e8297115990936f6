package cn.ixvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Game7Test extends AppTestBase {

    @Test
    public void startsOnToday() throws Exception {
        Game7 game7 = Robolectric.buildActivity(Game7.class).setup().get();
        Activity tab = game7.getLocalActivityManager().getCurrentActivity();
        assertTrue(tab instanceof GameTodayActivity);
    }
}
