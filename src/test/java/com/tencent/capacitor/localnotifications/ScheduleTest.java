package com.tencent.capacitor.localnotifications;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    @Test
    public void smoke() throws Exception {
        BridgeHarness bridge = new BridgeHarness();
        JSONObject result = bridge.call("checkExactNotificationSetting", new JSONObject());
        assertEquals(0, result.getInt("code"));
    }
}
