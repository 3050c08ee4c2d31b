/*
 * Runs the GET_DEVICE_INFO command against a JDK HttpServer on loopback. The server records each
 * request's method, Content-Type and body, and answers 204 for /upload and 404 for any other path.
 * send issues one command and takes the single status reported back. The sim-info file under the
 * machine data root is deleted before and after each test, so each test controls whether it exists
 * and what it holds.
 */
package com.ge.dspmicro.devicedetail.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.devicedetail.DeviceDetailConstants;
import com.ge.dspmicro.devicedetail.DeviceDetailResources;
import com.ge.dspmicro.stubs.CloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GET_DEVICE_INFO against an HTTP server on loopback, through the stand-in cloud HTTP client.
 */
public class GetDeviceInfoCommandTest {

	/**
	 * The command uploads this file's content; when the file is missing, the request is expected
	 * to carry {"simInfo": []} instead.
	 */
	private static final File SIM_INFO = new File(DeviceDetailConstants.PREDIX_MACHINE_DATA_ROOT,
			"appdata/deviceinfo/siminfo.json");

	private final GetDeviceInfoCommand command = new GetDeviceInfoCommand();
	private final List<String> requests = new ArrayList<>();
	private final List<CommandStatus> statuses = new ArrayList<>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which send reads back. A backlog of 0 means
		// the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			}
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ "\n" + body);
			// A length of -1 tells the server there is no response body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/upload") ? 204 : 404, -1);
			exchange.close();
		});
		server.start();
		command.activate();
		SIM_INFO.delete();
	}

	@After
	public void tearDown() {
		command.deactivate();
		server.stop(0);
		SIM_INFO.delete();
	}

	private CommandStatus send(String path) {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		// statuses::add acts as the ICloudGateway and collects each submitted status. Exactly one
		// status is expected per command.
		command.doCommand(EdgeCommand.newBuilder().setId("cmd-1").setUrl(url).build(), statuses::add,
				new StringBuffer());
		assertEquals(1, statuses.size());
		return statuses.remove(0);
	}

	/**
	 * With a client factory set, the command is expected to PUT multipart form data with a part
	 * named "deviceinfo", and to write a two-line detailed message.
	 */
	@Test
	public void uploadsTheSimInfoAsAMultipartPut() throws Exception {
		command.setHttpClientFactory(new CloudHttpClientFactory());

		CommandStatus status = send("/upload");
		assertEquals(TaskStatus.SUCCESS, status.getStatus());
		assertEquals("cmd-1", status.getTaskId());
		assertTrue(status.getStatusDetailedMessage(), status.getStatusDetailedMessage().split("\n").length == 2);
		String request = requests.remove(0);
		assertTrue(request, request.startsWith("PUT multipart/form-data; boundary="));
		assertTrue(request, request.contains("name=\"deviceinfo\""));
		assertTrue(request, request.contains("{\"simInfo\": []}"));

		SIM_INFO.getParentFile().mkdirs();
		Files.write(SIM_INFO.toPath(), "{\"simInfo\":[{\"iccid\":\"8901\"}]}".getBytes());
		assertEquals(TaskStatus.SUCCESS, send("/upload").getStatus());
		assertTrue(requests.get(0), requests.get(0).contains("{\"simInfo\":[{\"iccid\":\"8901\"}]}"));
	}

	/**
	 * Three failures are checked. With no client factory, the status carries the not.enrolled
	 * message and no request is sent. A 404 reply is reported with "404" in the message after one
	 * request. A URL that cannot be parsed yields the error_sending_payload message.
	 */
	@Test
	public void reportsFailureForAnErrorStatusAndWithoutAClient() throws Exception {
		CommandStatus status = send("/upload");
		assertEquals(TaskStatus.FAILURE, status.getStatus());
		assertEquals(DeviceDetailResources.getInstance().getString("not.enrolled"), status.getStatusMessage());
		assertEquals(0, requests.size());

		command.setHttpClientFactory(new CloudHttpClientFactory());
		status = send("/missing");
		assertEquals(TaskStatus.FAILURE, status.getStatus());
		assertTrue(status.getStatusMessage(), status.getStatusMessage().contains("404"));
		assertEquals(1, requests.size());

		status = send("not a uri");
		assertEquals(DeviceDetailResources.getInstance().getString("GetDeviceInfoCommand.error_sending_payload"),
				status.getStatusMessage());
	}
}
