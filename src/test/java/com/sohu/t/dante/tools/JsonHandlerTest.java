/*
 * Checks that each JsonHandler parser returns empty defaults on bodies of the wrong shape, and
 * that getFailMsg reads only the error field of an object.
 */
package com.sohu.t.dante.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonHandlerTest {

	/**
	 * JSON null, an HTML error page, an empty body, a cut-off object, an empty array and an empty
	 * object.
	 */
	private static final String[] NOT_JSON = {"null", "<html>502</html>", "", "{\"id\":", "[]", "{}"};

	@Test
	public void everyParserIsSafeOnABodyThatIsNotWhatItReads() {
		for (String body : NOT_JSON) {
			// The body is the assertion message, so a failure names its input.
			assertEquals(body, "", JsonHandler.getFailMsg(body));
			assertTrue(body, JsonHandler.getAccountDataList(body).isEmpty());
			assertEquals(body, "", JsonHandler.getAccountData(body).id);
			assertFalse(body, JsonHandler.hasId(body));
			assertArrayEquals(body, new String[] {"", "", ""}, JsonHandler.getBindingData(body));
			assertArrayEquals(body, new String[] {"", ""}, JsonHandler.getBindingResult(body));
			assertEquals(body, "", JsonHandler.getSession(body));
			assertEquals(body, "", JsonHandler.getVideoId(body));
			assertTrue(body, JsonHandler.getExamineResult(body).isEmpty());
		}
	}

	@Test
	public void failMsgOnlyWhenTheReplyHoldsAnError() {
		assertEquals("wrong password", JsonHandler.getFailMsg("{\"error\":\"wrong password\"}"));
		assertEquals("", JsonHandler.getFailMsg("{\"id\":\"10001\",\"passport\":\"a\"}"));
		// A null error gives no message.
		assertEquals("", JsonHandler.getFailMsg("{\"error\":null}"));
		// a list is never an error, and an error object is no list
		assertEquals("", JsonHandler.getFailMsg("[{\"id\":\"1\"}]"));
		assertTrue(JsonHandler.getAccountDataList("{\"error\":\"x\"}").isEmpty());
		// entries that are not objects are skipped
		assertEquals(1, JsonHandler.getAccountDataList("[1,{\"id\":\"2\",\"status\":\"0\"}]").size());
		// The string "v" is skipped, so the object becomes entry 0.
		assertEquals("1", JsonHandler.getExamineResult("[\"v\",{\"videoId\":\"v1\",\"resultId\":\"1\"}]").get(0).get("resultId"));
	}
}
