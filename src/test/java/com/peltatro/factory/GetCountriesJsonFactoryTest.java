/*
 * Checks GetCountriesJsonFactory.parseResult on literal JSON. A country with several servers
 * yields one VPNServer per server, named with a zero-based index, while a country with a single
 * server keeps its bare name. Each server carries its country's default flag and both of its
 * addresses. A reply whose type is "error" gives an empty list, and a country entry without
 * "servers" raises DataException.
 */
package com.peltatro.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.foxykeep.datadroid.exception.DataException;
import com.peltatro.model.VPNServer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetCountriesJsonFactoryTest {

    @Test
    public void serversOfOneCountryAreNumberedAndALoneServerKeepsTheName() throws Exception {
        // Germany's "default" is " 1 " with spaces and still reads as true for both of its
        // servers. "ip" becomes getIpWithCert and "ip_no_encryption" becomes getIp.
        ArrayList<VPNServer> list = GetCountriesJsonFactory.parseResult("{\"type\":\"success\",\"data\":["
                + "{\"country\":\"Germany\",\"default\":\" 1 \",\"servers\":["
                + "{\"ip\":\"1.1.1.1\",\"ip_no_encryption\":\"1.1.1.2\"},{\"ip\":\"2.2.2.1\",\"ip_no_encryption\":\"2.2.2.2\"}]},"
                + "{\"country\":\"Japan\",\"default\":\"0\",\"servers\":[{\"ip\":\"3.3.3.1\",\"ip_no_encryption\":\"3.3.3.2\"}]}]}");

        assertEquals(3, list.size());
        assertEquals("Germany 0", list.get(0).getCountry());
        assertEquals("Germany 1", list.get(1).getCountry());
        assertEquals("2.2.2.1", list.get(1).getIpWithCert());
        assertEquals("2.2.2.2", list.get(1).getIp());
        assertTrue(list.get(1).isDefault());
        assertEquals("Japan", list.get(2).getCountry());
        assertFalse(list.get(2).isDefault());
    }

    @Test
    public void aRefusalGivesNoServersAndAMissingKeyIsADataError() throws Exception {
        assertTrue(GetCountriesJsonFactory.parseResult("{\"type\":\"error\"}").isEmpty());
        try {
            // The only country has no "servers" key, so parsing must throw.
            GetCountriesJsonFactory.parseResult("{\"type\":\"success\",\"data\":[{\"country\":\"X\"}]}");
            // This line is reached only if nothing was thrown. An AssertionError is not caught by
            // the DataException clause, so the test fails.
            throw new AssertionError("no DataException");
        } catch (DataException expected) {
        }
    }
}
