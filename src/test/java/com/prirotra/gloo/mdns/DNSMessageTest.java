package com.prirotra.gloo.mdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The mDNS wire format: the search query and the responder's answer, as MCastListenerThread builds them. */
public class DNSMessageTest {

	private static final String GLOO = "_gloo._tcp.local";

	@Test
	public void queryAndAnswerSurviveTheWire() {
		DNSMessage query = new DNSMessage(GLOO);
		byte[] qb = query.serialize();
		assertEquals(34, qb.length);
		DNSQuestion q = new DNSMessage(qb).getNextMatchingQuestion(GLOO);
		assertNotNull(q);
		assertEquals(GLOO, q.name);

		DNSMessage resp = new DNSMessage();
		resp.setResponseFlag();
		DNSAnswer ptr = new DNSAnswer(GLOO, DNSComponent.Type.PTR);
		ptr.setPtrDataName("Tab." + GLOO);
		DNSAnswer txt = new DNSAnswer("Tab." + GLOO, DNSComponent.Type.TXT);
		txt.appendTXTItem("Gloo={name:\"Tab\", port:6100}");
		DNSAnswer srv = new DNSAnswer("Tab." + GLOO, DNSComponent.Type.SRV);
		srv.setSrvData(6100, "Tab.local");
		resp.appendAnswer(ptr);
		resp.appendAnswer(txt);
		resp.appendAnswer(srv);

		byte[] rb = resp.serialize();
		assertEquals(resp.length(), rb.length);
		assertEquals(0x84, rb[2] & 0xff);
		DNSMessage back = new DNSMessage(rb);
		assertEquals("Tab." + GLOO, back.getFirstMatchingPTRAnswer(GLOO).ptrDataName);
		DNSAnswer t = back.getFirstMatchingTXTAnswer(GLOO);
		assertEquals("Tab." + GLOO, t.name);
		assertEquals("{name:\"Tab\", port:6100}", t.txtprops.getProperty("Gloo", "null"));
		DNSAnswer s = back.getNextSRV();
		assertEquals(6100, s.port);
		assertEquals("Tab.local", s.targetName);
	}

	@Test
	public void compressedNameFollowsThePointer() {
		// header, question "a.local" ANY IN, answer named by a pointer to offset 12, type A
		byte[] msg = {0, 1, (byte) 0x84, 0, 0, 1, 0, 1, 0, 0, 0, 0,
				1, 'a', 5, 'l', 'o', 'c', 'a', 'l', 0, 0, (byte) 255, 0, 1,
				(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 120, 0, 4, (byte) 192, (byte) 168, 77, 11};
		DNSMessage m = new DNSMessage(msg);
		DNSAnswer a = m.getARecordByTargetName("a.local");
		assertEquals("a.local", a.name);
		assertEquals("192.168.77.11", a.Aipaddress);
	}

	@Test
	public void foreignClassAndBadLabelAreRefused() {
		byte[] chaos = {0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a', 0, 0, 1, 0, 3};
		byte[] badLabel = {0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, (byte) 0x41, 'a', 0, 0, 1, 0, 1};
		assertRefused(chaos, "only class IN supported");
		assertRefused(badLabel, "unknown label compression format");
	}

	private static void assertRefused(byte[] msg, String text) {
		try {
			new DNSMessage(msg);
			fail("accepted");
		} catch (DNSException e) {
			assertTrue(e.toString(), e.toString().contains(text));
		}
	}

	@Test
	public void unicastReplyAndCacheFlushBitsAreNoPartOfTheClass() {
		// question "a.local" of class IN with its top bit set (the asker wants the reply sent to it alone), and an
		// answer of class IN with its top bit set (the responder's record replaces cached ones)
		byte[] msg = {0, 1, (byte) 0x84, 0, 0, 1, 0, 1, 0, 0, 0, 0,
				1, 'a', 5, 'l', 'o', 'c', 'a', 'l', 0, 0, (byte) 255, (byte) 0x80, 1,
				(byte) 0xc0, 12, 0, 1, (byte) 0x80, 1, 0, 0, 0, 120, 0, 4, (byte) 192, (byte) 168, 77, 11};
		DNSMessage m = new DNSMessage(msg);
		assertEquals("a.local", m.getNextMatchingQuestion("a.local").name);
		assertEquals("192.168.77.11", m.getARecordByTargetName("a.local").Aipaddress);
	}
}
