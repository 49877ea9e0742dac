/*
 * Runs each machine command against a local HTTP server that records every upload body and answers
 * with the status code in responseCode. The gateway collects the submitted statuses and counts
 * refreshes. start() builds a fresh server and DeviceRuntimeExample before each test, with a 1 MB
 * GetLog upload limit and a client identity that throws once renewalFails is set. stop()
 * deactivates the runtime before the server stops. run() expects every command to submit exactly
 * one status. It removes that status, so statuses is empty again before the next run.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import static com.ge.dspmicro.commandhandler.machine.api.MachineCommandType.GETLOG;
import static com.ge.dspmicro.commandhandler.machine.api.MachineCommandType.PROSYST_KEY;
import static com.ge.dspmicro.commandhandler.machine.api.MachineCommandType.REFRESH_DEVICE_DETAIL;
import static com.ge.dspmicro.commandhandler.machine.api.MachineCommandType.RENEW_CERTIFICATE;
import static com.ge.dspmicro.commandhandler.machine.api.MachineCommandType.RUN_DPKG;
import static com.ge.dspmicro.commandhandler.machine.api.MachineCommandType.RUN_IFCONFIG;
import static com.ge.dspmicro.commandhandler.machine.api.MachineCommandType.RUN_JOURNALCTL;
import static com.ge.dspmicro.commandhandler.machine.api.MachineCommandType.RUN_TOP;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.commandhandler.machinecomm.host.DeviceRuntimeExample;
import com.ge.dspmicro.commandhandler.machinecomm.host.LoggingSecurityUtils;
import com.ge.dspmicro.commandhandler.machinecomm.host.UploadEndpoint;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.getlogs.ILogsHandler;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.CommandStatus;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.cm.ConfigurationException;

/**
 * Runs the commands through the components as the device runtime example joins them, uploading to a server on
 * 127.0.0.1.
 */
public class MachineCommandsTest {

	/**
	 * Expected messages come from the same bundle the commands format theirs from, so no test
	 * copies message text except the invalid-version case.
	 */
	private static final MachineCommandHandlerResources RESOURCES = MachineCommandHandlerResources.getInstance();

	private final List<CommandStatus> statuses = new ArrayList<>();
	/**
	 * The server's handler thread adds to this list while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private final List<String> uploads = new CopyOnWriteArrayList<>();
	/**
	 * Read on the server thread, so a change a test makes between two commands is seen by the next
	 * request.
	 */
	private volatile int responseCode = 200;
	private int refreshes;
	private boolean renewalFails;
	private final ICloudGateway gateway = new ICloudGateway() {
		@Override
		public void submitStatus(CommandStatus status) {
			statuses.add(status);
		}

		@Override
		public void refreshDeviceDetail() {
			refreshes++;
		}
	};
	private HttpServer server;
	private DeviceRuntimeExample runtime;

	@Before
	public void start() throws IOException, ConfigurationException {
		// Port 0 lets the system pick a free port; url() reads the bound port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The one context on "/" takes every path, including /upload. The body is read in full
		// before the answer, and -1 sends the answer with no body.
		server.createContext("/", exchange -> {
			uploads.add(UploadEndpoint.readBody(exchange.getRequestBody()));
			exchange.sendResponseHeaders(responseCode, -1);
			exchange.close();
		});
		server.start();
		// The first argument is GetLog's upload limit in megabytes. The lambda is the identity
		// service's renewal, which fails only while renewalFails is true.
		runtime = new DeviceRuntimeExample(1, () -> {
			if (renewalFails) {
				throw new PredixCloudIdentityException();
			}
		});
	}

	@After
	public void stop() {
		// Deactivating first releases the components' HTTP clients while the server still answers.
		runtime.deactivate();
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

	/**
	 * Params alternate key and value, so ("name", "machine:/app.log") gives
	 * {name=machine:/app.log}. An odd count throws at params[i + 1], and a repeated key keeps its
	 * last value. Every command has the id command-1, which run() checks.
	 */
	private static EdgeCommand command(String url, String... params) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return new EdgeCommand("command-1", url, map);
	}

	/** Runs a command on a component and returns the one status it submitted. */
	private CommandStatus run(IMachineComm component, String url, String... params) {
		// A fresh details buffer per run keeps one command's details out of the next status.
		component.doCommand(command(url, params), gateway, new StringBuffer());
		assertEquals(1, statuses.size());
		CommandStatus status = statuses.remove(0);
		assertEquals("command-1", status.getCommandId());
		return status;
	}

	/**
	 * runtime.command throws IllegalArgumentException when no component reports the type.
	 */
	private CommandStatus run(MachineCommandType type, String url, String... params) {
		return run(runtime.command(type), url, params);
	}

	private static void assertStatus(TaskStatus expected, String message, CommandStatus status) {
		// The details are the assertion message, so a wrong status shows what the command
		// reported.
		assertEquals(status.getDetails(), expected, status.getStatus());
		assertEquals(message, status.getMessage());
	}

	/**
	 * Paths are relative to the data folder. mkdirs creates missing parents, and Files.write
	 * replaces an existing file.
	 */
	private static void writeFile(String path, String content) throws IOException {
		File file = new File(MachineCommandHandler.DATA_ROOT_FOLDER, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(UTF_8));
	}

	private void assertUploadsOutput(MachineCommandType type, String expected) {
		CommandStatus status = run(type, url());
		assertEquals(status.getDetails(), TaskStatus.SUCCESS, status.getStatus());
		assertEquals(1, uploads.size());
		// The upload must carry a form part named output, and that part must contain the expected
		// text.
		assertTrue(uploads.get(0).contains("name=\"output\""));
		assertTrue(uploads.get(0), uploads.get(0).contains(expected));
	}

	@Test
	public void getLogUploadsTheLogFile() throws IOException, CommandException {
		// The test relies on machine:/ naming the logs folder under the data folder, where this
		// file lands.
		writeFile("logs/app.log", "a line of the device log");
		assertStatus(TaskStatus.SUCCESS, RESOURCES.getString("GetLog.getlog.success"),
				run(GETLOG, url(), "name", "machine:/app.log"));
		assertEquals(1, uploads.size());
		assertTrue(uploads.get(0).contains("a line of the device log"));

		File link = new File(MachineCommandHandler.DATA_ROOT_FOLDER, "linked-logs");
		// A link left by an earlier run would make createSymbolicLink throw, so it is removed
		// first.
		Files.deleteIfExists(link.toPath());
		Files.createSymbolicLink(link.toPath(), new File(GetLog.MACHINE_LOG_FILE_PATH).getAbsoluteFile().toPath());
		// A file reached through a link to the log folder, checked against the link itself, must
		// pass without an exception.
		new GetLog().checkPathTraversal(new File(link, "app.log"), link);
	}

	@Test
	public void runTopUploadsItsOutput() {
		assertUploadsOutput(RUN_TOP, "PID");
	}

	@Test
	public void runIfconfigUploadsItsOutput() {
		assertUploadsOutput(RUN_IFCONFIG, "127.0.0.1");
	}

	@Test
	public void runDpkgUploadsItsOutput() {
		assertUploadsOutput(RUN_DPKG, "dpkg");
	}

	@Test
	public void runJournalctlUploadsItsOutput() {
		// The part header text is matched here rather than journal lines, so the check holds
		// whatever the journal currently contains.
		assertUploadsOutput(RUN_JOURNALCTL, "Content-Disposition");
	}

	@Test
	public void refreshDeviceDetailReachesTheGateway() {
		// The URL is empty since this command uploads nothing; the gateway's refresh counter must
		// reach 1.
		assertStatus(TaskStatus.SUCCESS, RESOURCES.getString("RefreshDeviceDetail.command.finish"),
				run(REFRESH_DEVICE_DETAIL, ""));
		assertEquals(1, refreshes);
	}

	@Test
	public void renewCertificateReportsTheIdentityServiceOutcome() {
		assertStatus(TaskStatus.SUCCESS, RESOURCES.getString("RenewCertificate.renew_success"),
				run(RENEW_CERTIFICATE, ""));
		// The identity lambda reads this flag on the next renewal and throws.
		renewalFails = true;
		assertStatus(TaskStatus.FAILURE, RESOURCES.getString("RenewCertificate.renew_failed"),
				run(RENEW_CERTIFICATE, ""));
	}

	@Test
	public void prosystKeyWritesTheKeyAndKeepsTheFormerOne() throws IOException {
		// A version unique to this run keeps a key file from an earlier run in the same data
		// folder out of the test.
		String version = "v" + System.nanoTime();
		File key = new File(MachineCommandHandler.DATA_ROOT_FOLDER, "security/prosyst/" + version + "/domain.crp");
		String success = RESOURCES.getString("ProsystKeyCommand.prosyst-key-update.success");
		assertStatus(TaskStatus.SUCCESS, success, run(PROSYST_KEY, "", "version", version, "prosyst_key", "a2V5LW9uZQ=="));
		assertEquals("key-one", new String(Files.readAllBytes(key.toPath()), UTF_8));
		assertStatus(TaskStatus.SUCCESS, success, run(PROSYST_KEY, "", "version", version, "prosyst_key", "a2V5LXR3bw=="));
		assertEquals("key-two", new String(Files.readAllBytes(key.toPath()), UTF_8));
		// The second write moved the former content to domain.crp.old.
		assertEquals("key-one", new String(Files.readAllBytes(new File(key.getPath() + ".old").toPath()), UTF_8));
	}

	@Test
	public void commandsWithoutHttpClientAreNotEnrolled() {
		String notEnrolled = RESOURCES.getString("not.enrolled");
		// These components are created without an HTTP client factory and never activated. Each
		// must report not.enrolled and upload nothing.
		assertStatus(TaskStatus.FAILURE, notEnrolled, run(new RunTop(), url()));
		assertStatus(TaskStatus.FAILURE, notEnrolled, run(new GetLog(), url(), "name", "machine:/app.log"));
		assertTrue(uploads.isEmpty());
	}

	@Test
	public void uploadsAnsweredOutsideTheSuccessCodesFail() throws IOException {
		writeFile("logs/app.log", "a line of the device log");
		// 204 fails the ifconfig upload yet counts as success for GetLog.
		responseCode = 204;
		assertStatus(TaskStatus.FAILURE, RESOURCES.getString("RunSystemCommand.upload.error", "ifconfig", 204),
				run(RUN_IFCONFIG, url()));
		assertEquals(TaskStatus.SUCCESS, run(GETLOG, url(), "name", "machine:/app.log").getStatus());
		// For 500, GetLog's message carries the code and the reason phrase from the response's
		// status line.
		responseCode = 500;
		assertStatus(TaskStatus.FAILURE,
				RESOURCES.getString("MachineCommandHandler.logfile.http.error", 500, "Internal Server Error"),
				run(GETLOG, url(), "name", "machine:/app.log"));
	}

	/**
	 * A command that hangs becomes a failure after 60 seconds instead of stopping the build.
	 */
	@Test(timeout = 60000)
	public void systemCommandsThatFailUploadNothing() throws Exception {
		// The last placeholder is filled with an empty string, so only the message's leading part
		// is compared, via startsWith.
		String exitFailure = RESOURCES.getString("RunSystemCommand.execute.fail", "journalctl --since not-a-date", "");
		CommandStatus status = run(RUN_JOURNALCTL, url(), "since", "not-a-date");
		assertEquals(TaskStatus.FAILURE, status.getStatus());
		assertTrue(status.getMessage(), status.getMessage().startsWith(exitFailure));

		// Priority 9 makes building the command fail before anything runs, so neither failing case
		// uploads.
		status = run(RUN_JOURNALCTL, url(), "priority", "9");
		assertEquals(TaskStatus.FAILURE, status.getStatus());
		assertTrue(status.getMessage(),
				status.getMessage().startsWith(RESOURCES.getString("RunSystemCommand.command.build.fail", "")));
		assertTrue(uploads.isEmpty());

		try {
			// The shell writes 40000 lines of error to standard error and exits 1. The wrapped
			// exception's message must end with that output.
			new RunTop().executeShellCommand(new String[] { "sh", "-c", "yes error | head -n 40000 >&2; exit 1" });
			fail("a command that exited with 1 succeeded");
		} catch (PrivilegedActionException e) {
			assertTrue(e.getException().getMessage().endsWith("error"));
		}
	}

	@Test
	public void journalctlTokensComeFromTheParams() throws CommandException {
		// Tokens come out in a fixed order even though the params sit in a HashMap. Priority 3
		// becomes err, and useJSON true becomes --output json.
		assertArrayEquals(
				new String[] { "journalctl", "--unit", "ssh", "--priority", "err", "--since", "yesterday", "--until", "today",
						"--utc", "--output", "json" },
				new RunJournalctl().getCommandTokens(command("", "component", "ssh", "priority", "3", "since",
						"yesterday", "until", "today", "useUTC", "true", "useJSON", "true")));
	}

	@Test
	public void getLogRefusesBadRequests() throws IOException {
		// logs2 starts with the same letters as logs, so this case requires the containment check
		// to compare whole path segments.
		writeFile("outside.log", "not a log");
		writeFile("logs2/beside.log", "not a log either");
		// An empty URL, a name with no scheme, a missing file, paths leaving the log folder and an
		// unknown scheme must each fail before any upload.
		assertStatus(TaskStatus.FAILURE, RESOURCES.getString("no_url"), run(GETLOG, "", "name", "machine:/app.log"));
		assertStatus(TaskStatus.FAILURE, RESOURCES.getString("GetLog.uri_invalid", "app.log"),
				run(GETLOG, url(), "name", "app.log"));
		assertStatus(TaskStatus.FAILURE, RESOURCES.getString("not.found", "machine:/missing.log"),
				run(GETLOG, url(), "name", "machine:/missing.log"));
		assertStatus(TaskStatus.FAILURE,
				RESOURCES.getString("GetLog.log_path_not_allowed",
						new File(GetLog.MACHINE_LOG_FILE_PATH + "/../outside.log").getAbsolutePath()),
				run(GETLOG, url(), "name", "machine:/../outside.log"));
		assertStatus(TaskStatus.FAILURE,
				RESOURCES.getString("GetLog.log_path_not_allowed",
						new File(GetLog.MACHINE_LOG_FILE_PATH + "/../logs2/beside.log").getAbsolutePath()),
				run(GETLOG, url(), "name", "machine:/../logs2/beside.log"));
		assertStatus(TaskStatus.FAILURE, RESOURCES.getString("MachineCommandHandler.no.handler.found.for.scheme", "other"),
				run(GETLOG, url(), "name", "other:/app.log"));
		assertTrue(uploads.isEmpty());
	}

	@Test
	public void getLogHonoursItsConfiguration() throws Exception {
		writeFile("logs/app.log", "a line of the device log");
		// A limit of 0 MB refuses the 24-byte log, and the message names both numbers. No client
		// identity is bound, since renewal is not used here.
		DeviceRuntimeExample limited = new DeviceRuntimeExample(0, null);
		try {
			assertStatus(TaskStatus.FAILURE, RESOURCES.getString("GetLog.file.too.large", "machine:/app.log", 0, 24),
					run(limited.command(GETLOG), url(), "name", "machine:/app.log"));
		} finally {
			limited.deactivate();
		}
		assertTrue(uploads.isEmpty());

		// Activating with no properties must fail with a ConfigurationException that names the
		// upload-size property.
		GetLog unconfigured = new GetLog();
		unconfigured.setSecurityUtils(new LoggingSecurityUtils());
		try {
			unconfigured.activate(DeviceRuntimeExample.componentContext(new Hashtable<>()));
			fail("activated without the upload size");
		} catch (ConfigurationException e) {
			assertEquals(GetLog.MAX_FILE_UPLOAD_SIZE, e.getProperty());
		}
	}

	@Test
	public void getLogServesOtherSchemesThroughLogsHandlers() throws CommandException {
		// A handler named app serves the app: scheme and receives the name after the scheme, here
		// /service.log.
		GetLog getLog = (GetLog) runtime.command(GETLOG);
		List<String> asked = new ArrayList<>();
		getLog.addLogsHandler(handler(asked));
		assertStatus(TaskStatus.SUCCESS, RESOURCES.getString("GetLog.getlog.success"),
				run(GETLOG, url(), "name", "app:/service.log"));
		assertEquals("/service.log", asked.get(0));
		assertTrue(uploads.get(0).contains("from the handler"));
		try {
			// Handler names are unique: adding a second app handler throws with the duplicate-name
			// message.
			getLog.addLogsHandler(handler(new ArrayList<>()));
			fail("a second handler named app was added");
		} catch (CommandException e) {
			assertEquals(RESOURCES.getString("MachineCommandHandler.duplicate.logshandler.name", "app"), e.getReason());
		}
	}

	/**
	 * Records each requested name and always answers the same fixed text.
	 */
	private static ILogsHandler handler(List<String> asked) {
		return new ILogsHandler() {
			@Override
			public String getHandlerName() {
				return "app";
			}

			@Override
			public InputStream getLogContent(String logFileName) {
				asked.add(logFileName);
				return new ByteArrayInputStream("from the handler".getBytes(UTF_8));
			}
		};
	}

	@Test
	public void prosystKeyRefusesBadCommands() {
		// A missing version, a missing key and a version that climbs out of the key folder each
		// fail. The last must not create a folder outside the data folder.
		assertStatus(TaskStatus.FAILURE, RESOURCES.getString("ProsystKeyCommand.missing_version"),
				run(PROSYST_KEY, "", "prosyst_key", "a2V5LW9uZQ=="));
		assertStatus(TaskStatus.FAILURE, RESOURCES.getString("ProsystKeyCommand.missing_key"),
				run(PROSYST_KEY, "", "version", "1"));
		assertStatus(TaskStatus.FAILURE, "Invalid version: ../../elsewhere",
				run(PROSYST_KEY, "", "version", "../../elsewhere", "prosyst_key", "a2V5LW9uZQ=="));
		assertFalse(new File(MachineCommandHandler.DATA_ROOT_FOLDER, "elsewhere").exists());
	}
}
