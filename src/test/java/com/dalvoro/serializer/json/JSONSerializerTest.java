/*
 * Checks that an ad-status reply deserialises into ADStatus the way UtilHttp uses it: the string
 * "7" fills an Integer id, the JSON number 85 lands in a String field as "85", an explicit null
 * and absent keys both leave fields null, and a gdtStatus of "1" makes isGDTEnable true.
 */
package com.dalvoro.serializer.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talretra.wifishare.entity.ADStatus;
import com.talretra.wifishare.entity.HttpResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONSerializerTest {

    @Test
    public void fillsADStatusFromReply() throws Exception {
        // as UtilHttp.getAdStatus does with the server reply
        HttpResult httpResult = new HttpResult("{\"flag\":true,\"data\":{\"id\":\"7\",\"appName\":\"WiFi Share\","
                + "\"gdtStatus\":\"1\",\"gdtweight\":85,\"admobStatus\":\"0\",\"ttWeight\":null}}");
        // httpResult.data is passed back in as the source, so only the "data" object of the reply
        // fills ADStatus.
        ADStatus status = (ADStatus) httpResult.deSerialize(httpResult.data, ADStatus.class);
        assertEquals(Integer.valueOf(7), status.id);
        assertEquals("WiFi Share", status.appName);
        assertEquals("85", status.gdtweight);
        assertTrue(status.isGDTEnable());
        assertEquals("0", status.admobStatus);
        // Explicit JSON null.
        assertNull(status.ttWeight);
        // ttStatus and appPackage are absent from the reply.
        assertNull(status.ttStatus);
        assertNull(status.appPackage);
    }
}
