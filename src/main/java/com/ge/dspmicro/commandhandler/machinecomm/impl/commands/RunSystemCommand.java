package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Deactivate;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a base implementation for commands that execute a system command and upload the output.
 * 
 */

public abstract class RunSystemCommand {

	/** Logger. */
	protected static Logger _logger = LoggerFactory.getLogger(RunSystemCommand.class);

	/** Resources. */
	protected static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

	/** Http client factory reference. */
	private IPredixCloudHttpClientFactory httpClientFactory;

	/** Http client for this service. */
	private IHttpClient httpClient;

	/**
	 * Start this service.
	 * 
	 * @param ctx
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(getServicePid() + " Service Started");
		}
	}

	/**
	 * Stop this service.
	 * 
	 * @param ctx
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(getServicePid() + " Service Stopped");
		}
		// Deactivation releases the client through the factory, so an unbind that already closed
		// it makes this call do nothing.
		closeHttpClient();
	}

	/**
	 * Http client factory service reference.
	 * 
	 * @param service
	 */
	protected void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
		httpClientFactory = service;
		try {
			// A ConfigurationException is only logged, leaving httpClient null, and doCommand then
			// reports every command as a failure until a new factory is bound.
			httpClient = httpClientFactory.createPredixCloudHttpClient();
		} catch (ConfigurationException e) {
			_logger.error(_resources.getString("create-httpclient.error"), e);
		}
	}

	/**
	 * Releases the http client when the Http client factory goes away.
	 * 
	 * @param service
	 */
	public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
		closeHttpClient();
	}

	/**
	 * Close the Http client.
	 */
	private void closeHttpClient() {
		// The null check on httpClient also guards the factory, since both are cleared together;
		// if client creation failed, the factory reference is left set and is not used again here.
		if (httpClient != null) {
			httpClientFactory.deleteHttpClient(httpClient);
			httpClient = null;
			httpClientFactory = null;
		}
	}

	/**
	 * Execute a shell command and returns its standard output.
	 * 
	 * @param commandTokens
	 * @return The standard output of the command.
	 * @throws Exception
	 */
	protected String executeShellCommand(final String[] commandTokens) throws Exception {

		// Call the command in a Privileged action.
		return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {

			@Override
			public String run() throws Exception {

				// Run the command
				ProcessBuilder builder = new ProcessBuilder(commandTokens);
				Process process = builder.start();
				process.getOutputStream().close();
				// The error stream is drained on its own thread while standard output is read, so a
				// command that fills the error pipe cannot block before it finishes.
				FutureTask<String> error = new FutureTask<>(() -> readStream(process.getErrorStream()));
				new Thread(error).start();
				String result = readStream(process.getInputStream());
				process.waitFor();

				if (_logger.isDebugEnabled()) {
					_logger.debug("Command result: " + result);
				}

				// A nonzero exit is turned into an exception carrying the command line and its
				// error output, so doCommand reports it as an execution failure rather than
				// uploading partial output.
				if (process.exitValue() != 0) {
					String errorMessage = _resources.getString("RunSystemCommand.execute.fail.message",
							getFullCommandString(commandTokens), error.get());
					_logger.error(errorMessage);

					throw new Exception(errorMessage);
				}

				return result;
			}
		});
	}

	/**
	 * Read the input stream into a buffer.
	 * 
	 * @param stream
	 * @return
	 * @throws IOException
	 */
	protected String readStream(InputStream stream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuffer data = new StringBuffer();
		String line = "";
		while ((line = reader.readLine()) != null) {
			data.append(line + "\n");
		}
		reader.close();

		// Every line gets a trailing newline and the whole result is trimmed, so output "a\nb\n"
		// comes back as "a\nb" and a command with no output yields an empty string, not null.
		return data.toString().trim();
	}

	/**
	 * Get the full command string that will be executed.
	 * 
	 * @param commandTokens
	 * @return
	 */
	protected String getFullCommandString(String[] commandTokens) {
		StringBuffer fullCommand = new StringBuffer();
		for (String arg : commandTokens) {
			fullCommand.append(arg + " ");
		}

		// Tokens are joined with single spaces for logs and messages only; quoting is lost, so
		// {"echo", "a b"} reads "echo a b" although the process received two arguments.
		return fullCommand.toString().trim();
	}

	/**
	 * Get the PID for this service.
	 * 
	 * @return
	 */
	abstract protected String getServicePid();

	/**
	 * Get the tokens for this command.
	 * 
	 * @param command
	 * @return
	 */
	abstract protected String[] getCommandTokens(EdgeCommand command) throws CommandException;


	/**
	 * Perform the command by running the command, getting the output, and then uploading the output.
	 */
	public void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer detailMsg) {

		// get start time
		long startTime = System.currentTimeMillis();
		
		// make sure we are connected to the cloud
		if (httpClient == null) {
			String msg = _resources.getString("not.enrolled");
			_logger.error(msg);
			detailMsg.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), msg));			
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, msg, detailMsg,
					startTime, System.currentTimeMillis()));		
			return;
		}

		// Get the tokens for running the command
        String msg = _resources.getString("RunSystemCommand.command.build.start");
		if (_logger.isDebugEnabled()) {
			_logger.debug(msg);
		}
		
		String[] commandTokens=null;
		try {
			// Any exception from the subclass, not only CommandException, is reported as a build
			// failure before anything is run.
			commandTokens = getCommandTokens(edgeCommand);
		} catch (Exception e) {
			msg = _resources.getString("RunSystemCommand.command.build.fail", e.toString());
			_logger.error(msg,e);
			detailMsg.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), msg));
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, msg, detailMsg,
					startTime, System.currentTimeMillis()));											
			return;
		}
		
		String commandString = getFullCommandString(commandTokens);
		msg = _resources.getString("RunSystemCommand.execute.start", commandString);
		if (_logger.isDebugEnabled()) {
			_logger.debug(msg);
		}
		detailMsg.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), msg));

		// Execute the command and get the standard output
		String result = null;
		try {
			// The command runs before the upload URL is read or parsed, so a bad URL only shows up
			// after the command has already executed.
			result = executeShellCommand(commandTokens);
			msg = _resources.getString("RunSystemCommand.execute.success", commandString);
			if (_logger.isDebugEnabled()) {
				_logger.debug(msg);
			}
			detailMsg.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), msg));

			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("RunSystemCommand.execute.result", commandString, result));
			}
		} catch (Exception e) {
			msg = _resources.getString("RunSystemCommand.execute.fail", commandString, e.toString());
			_logger.error(msg,e);
			detailMsg.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), msg));										
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, msg, detailMsg,
					startTime, System.currentTimeMillis()));											
			return;
		}

		// Upload the result to the URL from the command.
		String urlString = edgeCommand.getUrl();
		HttpResponseWrapper response = null;

		msg = _resources.getString("RunSystemCommand.upload",commandString);
		if (_logger.isDebugEnabled()) {
			_logger.debug(msg);
		}
		detailMsg.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), msg));

		try {
			// Create the payload for the upload in the part field 'output'.
			HttpEntity entity = MultipartEntityBuilder.create()
					.addPart("output", new InputStreamBody(new ByteArrayInputStream(result.getBytes()), "output"))
					.setContentType(ContentType.MULTIPART_FORM_DATA).build();

			// Create the request and send it
			HttpPut request = new HttpPut(new URI(urlString));
			request.setEntity(entity);
			response = httpClient.sendRequest(request);

		} catch (Exception e) {
			msg = _resources.getString("RunSystemCommand.upload.fail",commandString,e.getMessage());
			_logger.error(msg, e);
			detailMsg.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), msg));
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, msg, detailMsg,
					startTime, System.currentTimeMillis()));											
			return;
		}
		// Make sure we got a response.
		if (response == null) {
			msg = _resources.getString("RunSystemCommand.upload.null",commandString);
			_logger.error(msg);
			detailMsg.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), msg));
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, msg, detailMsg,
					startTime, System.currentTimeMillis()));											
			return;
		}

		int status = response.getStatusCode();
		// Only 200 and 202 count as success; any other status, including other 2xx codes, is
		// reported as a failure with the code in the message.
		if (status != HttpStatus.SC_OK && status != HttpStatus.SC_ACCEPTED) {
			msg = _resources.getString("RunSystemCommand.upload.error",commandString,status);
			_logger.error(msg);
			detailMsg.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), msg));
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, msg, detailMsg,
					startTime, System.currentTimeMillis()));											
		} else {
			msg = _resources.getString("RunSystemCommand.upload.success",commandString);
			if (_logger.isDebugEnabled()) {
				_logger.debug(msg);
			}
			detailMsg.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), msg));
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS, msg, detailMsg,
					startTime, System.currentTimeMillis()));											
		}
	}
}
