/*
 * Exercises the Rest message classes without a service, and builds each message with a null
 * session. bodyWritability drives a table of message kinds through write, lock, clear and rewrite.
 * The bytes and stream tests walk the read cursor field by field. The last test pins the property
 * conversions and which property names are reserved.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;

import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import org.junit.jupiter.api.Test;

/**
 * Guards the read-only and write-only states of the message classes (a received message is read-only, a
 * sent bytes or stream body is read after reset) and the property rules of RestMessage.
 */
class MessageWritabilityTest
{
    /**
     * Declares throws Exception so that table lambdas can call JMS methods that throw checked
     * exceptions.
     */
    interface Op
    {
        void run(RestMessage m) throws Exception;
    }

    private static final RestSession NO_SESSION = null;

    @Test
    void bodyWritability() throws Exception
    {
        // Each row holds a message, an Op that writes its body, and an Op that checks the body is
        // empty after clearBody: text and object give null, bytes has length 0 after reset, a map
        // has no names and a stream is at end of file.
        Object[][] cases = {
            { new RestTextMessage(NO_SESSION, "t"), (Op) m -> ((RestTextMessage) m).setText("x"),
              (Op) m -> assertNull(((RestTextMessage) m).getText()) },
            { new RestBytesMessage(NO_SESSION), (Op) m -> ((RestBytesMessage) m).writeInt(1),
              (Op) m -> { ((RestBytesMessage) m).reset(); assertEquals(0, ((RestBytesMessage) m).getBodyLength()); } },
            { new RestMapMessage(NO_SESSION), (Op) m -> ((RestMapMessage) m).setInt("k", 1),
              (Op) m -> assertFalse(((RestMapMessage) m).getMapNames().hasMoreElements()) },
            { new RestStreamMessage(NO_SESSION), (Op) m -> ((RestStreamMessage) m).writeInt(1),
              (Op) m -> { ((RestStreamMessage) m).reset();
                          assertThrows(MessageEOFException.class, ((RestStreamMessage) m)::readObject); } },
            { new RestObjectMessage(NO_SESSION, "o"), (Op) m -> ((RestObjectMessage) m).setObject("x"),
              (Op) m -> assertNull(((RestObjectMessage) m).getObject()) },
        };
        for (Object[] c : cases) {
            RestMessage m = (RestMessage) c[0];
            Op write = (Op) c[1];
            String kind = m.getClass().getSimpleName();
            write.run(m);
            // setBodyWritable(false) gives the message the read-only body of a received message,
            // so the same write that just succeeded must now throw MessageNotWriteableException.
            m.setBodyWritable(false);
            assertThrows(MessageNotWriteableException.class, () -> write.run(m), kind);
            // A read-only body still lets properties and header fields be set, so these three
            // calls must not throw.
            m.setStringProperty("p", "v");
            m.setJMSPriority(7);
            m.setJMSCorrelationID("c");
            assertEquals(7, m.getJMSPriority(), kind);
            assertEquals("c", m.getJMSCorrelationID(), kind);

            // clearBody empties the body and makes it writable again but keeps properties, so p
            // still reads v.
            m.clearBody();
            assertEquals("v", m.getStringProperty("p"), kind);
            if (c[2] != null) {
                ((Op) c[2]).run(m);
                // The bytes and stream checks call reset, which leaves the body read-only, so the
                // body is cleared again before the closing write.
                m.clearBody();
            }
            write.run(m);
        }
    }

    @Test
    void propertyWritability() throws Exception
    {
        RestMessage m = new RestMessage(NO_SESSION);
        m.setIntProperty("before", 1);
        m.setPropertiesWritable(false);
        List<Op> setters = List.of(
            x -> x.setBooleanProperty("p", true), x -> x.setByteProperty("p", (byte) 1),
            x -> x.setShortProperty("p", (short) 1), x -> x.setIntProperty("p", 1), x -> x.setLongProperty("p", 1L),
            x -> x.setFloatProperty("p", 1f), x -> x.setDoubleProperty("p", 1d), x -> x.setStringProperty("p", "v"),
            x -> x.setObjectProperty("p", "v"));
        for (Op setter : setters) {
            assertThrows(MessageNotWriteableException.class, () -> setter.run(m));
        }
        m.setJMSType("t");
        m.setJMSMessageID("ID:1");
        assertEquals("t", m.getJMSType());
        // A rejected setter stores nothing, so p is still absent.
        assertFalse(m.propertyExists("p"));

        // clearProperties also removes before and lifts the lock, so every setter then succeeds.
        m.clearProperties();
        assertFalse(m.getPropertyNames().hasMoreElements());
        for (Op setter : setters) {
            setter.run(m);
        }
        // All the setters write the same name, so the last one, setObjectProperty with v, decides
        // the value.
        assertEquals("v", m.getObjectProperty("p"));

        // Locking the properties of a text message does not lock its body.
        RestTextMessage t = new RestTextMessage(NO_SESSION, null);
        t.setPropertiesWritable(false);
        t.setText("body stays writable");
        assertEquals("body stays writable", t.getText());
    }

    @Test
    void bytesMessageReading() throws Exception
    {
        // A new bytes message is write-only, so reads and even getBodyLength throw until reset.
        RestBytesMessage b = new RestBytesMessage(NO_SESSION);
        assertThrows(MessageNotReadableException.class, b::readInt);
        assertThrows(MessageNotReadableException.class, b::getBodyLength);
        b.writeInt(5);
        b.writeUTF("h\u00e9");
        b.writeBytes(new byte[] { 1, 2, 3 });
        b.reset();
        assertThrows(MessageNotWriteableException.class, () -> b.writeInt(1));
        // 12 = 4 bytes of int + 2 length bytes and 3 modified UTF-8 bytes for h and é + 3 raw
        // bytes.
        assertEquals(12, b.getBodyLength());
        assertEquals(5, b.readInt());
        assertEquals("h\u00e9", b.readUTF());
        byte[] buffer = new byte[2];
        // readBytes fills at most the buffer: 2 of the 3 bytes, then the last 1 into buffer[0],
        // then -1 once the body is used up.
        assertEquals(2, b.readBytes(buffer));
        assertEquals(1, b.readBytes(buffer));
        assertEquals(3, buffer[0]);
        assertEquals(-1, b.readBytes(buffer));
        // A fixed-size read past the end throws instead of returning -1.
        assertThrows(MessageEOFException.class, b::readByte);
        b.reset();
        assertEquals(5, b.readInt());

        // A received body is readable at once, without reset. With 1 byte present, readInt needs 4
        // and throws, and the following readByte still returns 9, so a failed read leaves the
        // position where it was.
        RestBytesMessage received = new RestBytesMessage(NO_SESSION);
        received.writeByte((byte) 9);
        received.setBodyWritable(false);
        assertThrows(MessageEOFException.class, received::readInt);
        assertEquals(9, received.readByte());
    }

    @Test
    void streamMessageReading() throws Exception
    {
        RestStreamMessage s = new RestStreamMessage(NO_SESSION);
        assertThrows(MessageNotReadableException.class, s::readObject);
        s.writeInt(1);
        s.writeBytes(new byte[] { 1, 2, 3 });
        s.writeBoolean(true);
        s.reset();
        assertThrows(MessageNotWriteableException.class, () -> s.writeInt(1));
        assertEquals("1", s.readString());
        byte[] buffer = new byte[2];
        assertEquals(2, s.readBytes(buffer));
        // While a byte array field is only partly read, reading another type throws
        // MessageFormatException, and the remaining byte can still be read afterwards.
        assertThrows(MessageFormatException.class, s::readObject);
        assertEquals(1, s.readBytes(buffer));
        assertEquals(3, buffer[0]);
        assertEquals(-1, s.readBytes(buffer));
        // The boolean field cannot be read as int, and the failed attempt does not consume it,
        // since readBoolean then succeeds.
        assertThrows(MessageFormatException.class, s::readInt);
        assertTrue(s.readBoolean());
        assertThrows(MessageEOFException.class, s::readBoolean);

        RestStreamMessage received = new RestStreamMessage(NO_SESSION);
        received.writeString("x");
        received.setBodyWritable(false);
        assertEquals("x", received.readObject());
    }

    @Test
    void propertyConversionsAndNames() throws Exception
    {
        RestMessage m = new RestMessage(NO_SESSION);
        m.setIntProperty("i", 7);
        m.setStringProperty("s", "12");
        m.setStringProperty("bad", "x");
        m.setObjectProperty("nul", null);
        // An int widens to long and formats as a string, but narrowing to short or converting to
        // boolean throws MessageFormatException.
        assertEquals(7L, m.getLongProperty("i"));
        assertEquals("7", m.getStringProperty("i"));
        assertThrows(MessageFormatException.class, () -> m.getShortProperty("i"));
        assertThrows(MessageFormatException.class, () -> m.getBooleanProperty("i"));
        // Strings parse to numbers, and text that does not parse throws NumberFormatException
        // rather than a JMS exception.
        assertEquals(12, m.getIntProperty("s"));
        assertEquals(12.0, m.getDoubleProperty("s"));
        assertThrows(NumberFormatException.class, () -> m.getIntProperty("bad"));
        assertTrue(m.propertyExists("nul"));
        assertNull(m.getObjectProperty("nul"));
        // A missing property behaves like parsing null: boolean gives false, string gives null,
        // int and long throw NumberFormatException, and float and double throw
        // NullPointerException.
        assertFalse(m.getBooleanProperty("none"));
        assertNull(m.getStringProperty("none"));
        assertThrows(NumberFormatException.class, () -> m.getIntProperty("none"));
        assertThrows(NumberFormatException.class, () -> m.getLongProperty("none"));
        assertThrows(NullPointerException.class, () -> m.getFloatProperty("nul"));
        assertThrows(NullPointerException.class, () -> m.getDoubleProperty("none"));
        // Character and byte array values are refused as property objects.
        assertThrows(MessageFormatException.class, () -> m.setObjectProperty("c", 'c'));
        assertThrows(MessageFormatException.class, () -> m.setObjectProperty("b", new byte[0]));

        // These four JMSX names are accepted. JMSXUserID, the bare prefixes, the near miss
        // JMSXGroupIDs, JMS_vendor and the empty name are refused with IllegalArgumentException,
        // and so is a null name.
        m.setStringProperty("JMSXGroupID", "g");
        m.setIntProperty("JMSXGroupSeq", 1);
        m.setIntProperty("JMSXDeliveryCount", 2);
        m.setLongProperty("JMSXRcvTimestamp", 3L);
        for (String reserved : new String[] { "JMSX", "JMSXUserID", "JMSXGroupIDs", "JMS_", "JMS_vendor", "" }) {
            assertThrows(IllegalArgumentException.class, () -> m.setStringProperty(reserved, "v"), reserved);
        }
        assertThrows(IllegalArgumentException.class, () -> m.setIntProperty(null, 1));
        // Names come back in insertion order, including the null-valued one and the JMSX ones, and
        // no refused name was stored.
        assertEquals(List.of("i", "s", "bad", "nul", "JMSXGroupID", "JMSXGroupSeq", "JMSXDeliveryCount",
                             "JMSXRcvTimestamp"), Collections.list(m.getPropertyNames()));
    }
}
