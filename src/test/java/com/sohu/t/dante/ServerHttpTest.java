/*
 * Sends requests built by RequestData through Http.connServer to StubServer and to a throwaway
 * local HttpServer, then checks status codes, error messages and how failed or non-JSON replies
 * feed Config.checkUpdateNeeded. The last test uploads a file in chunks over HTTPS and carries the
 * session id from the first reply into later chunks. It then reads the joined file back and
 * compares the bytes.
 */
package com.sohu.t.dante;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.tools.JsonHandler;
import com.sohu.t.stubs.server.StubServer;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's requests (RequestData, Http.connServer) against the stand-in server, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class ServerHttpTest {

	/**
	 * Started once for the whole class, since every test except the gzip one talks to it.
	 */
	@BeforeClass
	public static void server() {
		StubServer.ensureStarted();
	}

	/**
	 * Builds an authorized GET and sends it with a fresh HttpResponseData to be filled.
	 */
	private static HttpResponseData get(String url) {
		return Http.connServer(RequestData.getMBlogBasicRequest(url, Http.HttpMethod.GET, null, null), new HttpResponseData(), false);
	}

	@Test
	public void non200AndNonJsonRepliesOfferNoUpdate() {
		// Each check starts from an update being offered, so the assert after each bad reply shows
		// that reply cleared it.
		Config.checkUpdateNeeded("{\"version\":\"99.1\",\"url\":\"http://service.example/a.apk\"}");
		assertTrue(Config.isNeedUpdate());

		HttpResponseData missing = get("http://inner.example/paike/no_such.json");
		assertEquals(404, missing.statusCode);
		assertFalse(missing.isSuccess());
		assertNull(missing.data);
		assertTrue(missing.errorMsg.startsWith("status code error"));
		// On a 404 data is null, so the string passed is "null", which must not count as an
		// update.
		Config.checkUpdateNeeded("" + missing.data);
		assertFalse(Config.isNeedUpdate());

		Config.checkUpdateNeeded("{\"version\":\"99.1\",\"url\":\"http://service.example/a.apk\"}");
		HttpResponseData page = get("http://service.example/thirdparty/bind?appId=1");
		assertTrue(page.isSuccess());
		// The bind page replies 200, but its body is not version JSON, so no update is offered
		// either.
		Config.checkUpdateNeeded("" + page.data);
		assertFalse(Config.isNeedUpdate());
	}

	@Test
	public void a200WhoseGzipBodyCannotBeOpenedIsAnError() throws Exception {
		// a reply marked gzip with an empty body
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			// Length -1 sends the headers with no body, so the reply is 200 but the gzip body
			// cannot be opened.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			HttpResponseData reply = get("http://127.0.0.1:" + server.getAddress().getPort() + "/paike/version.json");
			assertEquals(200, reply.statusCode);
			assertFalse(reply.isSuccess());
			assertNull(reply.data);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Sends count bytes of data, starting at offset, as one chunk to the upload endpoint under the
	 * name "p 1.jpg", along with the fields of status.
	 */
	private static HttpResponseData chunk(MaintainStatusData status, byte[] data, int offset, int count) {
		return Http.connServer(RequestData.getMBlogMaintainRequest("https://upload.example/paike/upload_image.json", "p 1.jpg",
				data, offset, count, status), new HttpResponseData(), false);
	}

	@Test
	public void chunkedUploadOverHttpsIsJoinedByTheServer() throws Exception {
		StubServer.addAccountRemote("uploader", "pw");
		Config.passportWeibo = "uploader";
		Config.passwordWeibo = "pw";
		Config.resetAuthorization();
		byte[] file = "0123456789abcdef".getBytes("UTF-8");
		MaintainStatusData status = new MaintainStatusData();
		status.sendText = "hi";

		HttpResponseData first = chunk(status, file, 0, 6);
		assertTrue(first.errorMsg, first.isSuccess());
		status.session = JsonHandler.getSession(first.data.toString());
		// The first reply's session field holds a 16-character session id.
		assertTrue(status.session.matches("\\w{16}"));

		// sendSize of 10 disagrees with the 6 bytes the first chunk sent, and the reply's session
		// field carries error4986 instead of a session.
		status.sendSize = 10;
		assertEquals("error4986", JsonHandler.getSession(chunk(status, file, 10, 6).data.toString()));

		status.sendSize = 6;
		status.isFileEnd = true;
		// With sendSize 6 and isFileEnd set, the last 10 bytes finish the 16-byte file, and the
		// server answers this final chunk with error304 in the session field.
		assertEquals("error304", JsonHandler.getSession(chunk(status, file, 6, 10).data.toString()));
		// The joined file is stored under session + "_" + name, with the space URL-encoded as %20.
		try (InputStream in = new URL("http://localhost/stub/file?name=" + status.session + "_p%201.jpg").openStream()) {
			assertArrayEquals(file, in.readAllBytes());
		}
	}
}
