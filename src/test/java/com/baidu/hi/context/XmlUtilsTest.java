/*
 * Parses XML strings with XmlUtils.parseXml into a DataBus tree and reads it, partly through
 * AppContext's shared data bus. Children are found by tag with getFirstChild, which gives null
 * when absent, or getChildNodes for all matches, and attributes are read with getInt and getLong.
 * The tests cover reading values, the exceptions for bad or missing values, installing null, and a
 * Java serialization round trip.
 */
package com.baidu.hi.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilsTest {

    /**
     * Two cfg elements exercise lookup of several children; max_file_size is read with getLong.
     */
    private static final String CONFIG = "<config>"
            + "<msg_cancel time_limit=\"120\"/>"
            + "<groupfile max_file_size=\"104857600\"/>"
            + "<cfg id=\"7\"/><cfg id=\"9\"/>"
            + "</config>";

    @Test
    public void serverConfigIsReadThroughTheSharedDataBus() {
        DataBus root = new XmlUtils().parseXml(CONFIG);
        // Installs the parsed root in the singleton; the reads below go through getDataBus.
        AppContext.getInstance().setDataBus(root);

        DataBus bus = AppContext.getInstance().getDataBus();
        assertEquals(120, bus.getFirstChild("msg_cancel").getInt("time_limit"));
        assertEquals(104857600L, bus.getFirstChild("groupfile").getLong("max_file_size"));
        NodeList cfgs = bus.getChildNodes("cfg");
        assertEquals(2, cfgs.size());
        // getAt(1) is the second cfg in document order, whose id is 9.
        assertEquals(9L, cfgs.getAt(1).getLong("id"));
        assertNull(bus.getFirstChild("voip"));
    }

    @Test
    public void missingOrNonNumericValuesThrowDataBusException() {
        // total_money_limit holds a non-numeric value and person_money_limit is absent from the
        // element.
        DataBus node = new XmlUtils().parseXml("<c><luckymoney total_money_limit=\"many\"/></c>")
                .getFirstChild("luckymoney");
        try {
            node.getInt("total_money_limit");
            fail("not a number");
        } catch (DataBusException expected) {
            // a value that is not a number is an error, not 0
        }
        try {
            node.getLong("person_money_limit");
            fail("absent");
        } catch (DataBusException expected) {
            // an absent key is an error too
        }
    }

    @Test
    public void settingNullKeepsAnEmptyConfigTree() {
        // Setting null leaves an empty tree, so getDataBus returns a node whose lookups give null.
        AppContext.getInstance().setDataBus(null);
        assertNull(AppContext.getInstance().getDataBus().getFirstChild("msg_cancel"));
    }

    @Test
    public void aSerializedConfigTreeKeepsItsChildNodes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written and read back with Java serialization; the copy must still answer child lookups
        // with the same values.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new XmlUtils().parseXml(CONFIG));
        }
        DataBus copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (DataBus) in.readObject();
        }

        NodeList cfgs = copy.getChildNodes("cfg");
        assertEquals(2, cfgs.size());
        assertEquals(9L, cfgs.getAt(1).getLong("id"));
    }
}
