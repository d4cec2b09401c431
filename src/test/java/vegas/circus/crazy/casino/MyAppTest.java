package vegas.circus.crazy.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xhance.sdk.XhanceSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    @Test
    public void androidCreatesMyAppWhichStartsTheAttributionSdk() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertTrue(XhanceSdk.isStarted());
        assertEquals("YOUR_XHANCE_DEV_KEY", XhanceSdk.getDevKey());
        assertEquals("https://adv-track.xhance.io", XhanceSdk.getTrackUrl());
        assertEquals("32400", XhanceSdk.getChannelId());
    }
}
