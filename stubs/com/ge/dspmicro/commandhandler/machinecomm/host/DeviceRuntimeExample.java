/*
 * The device runtime's part, which no registry serves: it creates the eight real command components, binds the
 * stand-in services and activates them as their annotations tell the runtime to, hands one command to the
 * component of its type, then deactivates them all.
 */
package com.ge.dspmicro.commandhandler.machinecomm.host;

import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.commandhandler.machinecomm.impl.commands.GetLog;
import com.ge.dspmicro.commandhandler.machinecomm.impl.commands.ProsystKeyCommand;
import com.ge.dspmicro.commandhandler.machinecomm.impl.commands.RefreshDeviceDetail;
import com.ge.dspmicro.commandhandler.machinecomm.impl.commands.RenewCertificate;
import com.ge.dspmicro.commandhandler.machinecomm.impl.commands.RunDpkg;
import com.ge.dspmicro.commandhandler.machinecomm.impl.commands.RunIfconfig;
import com.ge.dspmicro.commandhandler.machinecomm.impl.commands.RunJournalctl;
import com.ge.dspmicro.commandhandler.machinecomm.impl.commands.RunTop;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

/**
 * Runs one command: the arguments are the command type, the upload URL (may be empty) and any key=value params.
 */
public class DeviceRuntimeExample {

	private final IPredixCloudHttpClientFactory httpClientFactory = new CloudHttpClientFactory();
	private final RunTop runTop = new RunTop();
	private final RunIfconfig runIfconfig = new RunIfconfig();
	private final RunDpkg runDpkg = new RunDpkg();
	private final RunJournalctl runJournalctl = new RunJournalctl();
	private final GetLog getLog = new GetLog();
	private final RefreshDeviceDetail refreshDeviceDetail = new RefreshDeviceDetail();
	private final RenewCertificate renewCertificate = new RenewCertificate();
	private final ProsystKeyCommand prosystKeyCommand = new ProsystKeyCommand();
	private final List<IMachineComm> commands = Arrays.asList(runTop, runIfconfig, runDpkg, runJournalctl, getLog,
			refreshDeviceDetail, renewCertificate, prosystKeyCommand);
	private final ComponentContext context;

	/**
	 * Create, bind and activate the eight command components.
	 * 
	 * @param maxFileUploadSize
	 *            GetLog's configured upload limit, in megabytes
	 * @param clientIdentity
	 *            the client identity service RenewCertificate is bound to
	 * @throws ConfigurationException
	 *             when GetLog refuses its configuration
	 */
	public DeviceRuntimeExample(long maxFileUploadSize, IClientIdentity clientIdentity) throws ConfigurationException {
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(GetLog.MAX_FILE_UPLOAD_SIZE, maxFileUploadSize);
		context = componentContext(properties);
		runTop.setHttpClientFactory(httpClientFactory);
		runTop.activate(context);
		runIfconfig.setHttpClientFactory(httpClientFactory);
		runIfconfig.activate(context);
		runDpkg.setHttpClientFactory(httpClientFactory);
		runDpkg.activate(context);
		runJournalctl.setHttpClientFactory(httpClientFactory);
		runJournalctl.activate(context);
		getLog.setSecurityUtils(new LoggingSecurityUtils());
		getLog.setHttpClientFactory(httpClientFactory);
		getLog.activate(context);
		renewCertificate.setClientIdentity(clientIdentity);
		renewCertificate.activate();
		prosystKeyCommand.activate();
	}

	/**
	 * Get the component that runs the commands of a type.
	 * 
	 * @param type
	 *            the command type
	 * @return the component whose getMachineCommandType() is the type
	 */
	public IMachineComm command(MachineCommandType type) {
		for (IMachineComm command : commands) {
			if (command.getMachineCommandType() == type) {
				return command;
			}
		}
		throw new IllegalArgumentException("No component runs " + type);
	}

	/**
	 * Deactivate the components, which releases their HTTP clients.
	 */
	public void deactivate() {
		runTop.deactivate(context);
		runIfconfig.deactivate(context);
		runDpkg.deactivate(context);
		runJournalctl.deactivate(context);
		getLog.deactivate();
		prosystKeyCommand.deactivate();
	}

	/**
	 * Create the component context the runtime hands a component on activation.
	 * 
	 * @param properties
	 *            the component's configuration properties
	 * @return the context, whose bundle has a location
	 */
	public static ComponentContext componentContext(Dictionary<String, Object> properties) {
		Bundle bundle = proxy(Bundle.class, "getLocation", "example:" + GetLog.SERVICE_PID);
		BundleContext bundleContext = proxy(BundleContext.class, "getBundle", bundle);
		return proxy(ComponentContext.class, "getBundleContext", bundleContext, "getProperties", properties);
	}

	/**
	 * Implement an interface whose named methods answer the given values and whose other methods answer null.
	 */
	private static <T> T proxy(Class<T> type, Object... namesAndAnswers) {
		Map<Object, Object> answers = new HashMap<>();
		for (int i = 0; i < namesAndAnswers.length; i += 2) {
			answers.put(namesAndAnswers[i], namesAndAnswers[i + 1]);
		}
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answers.get(method.getName())));
	}

	/**
	 * Run one command and print the status it submits.
	 * 
	 * @param args
	 *            the command type, the upload URL, then key=value params
	 * @throws ConfigurationException
	 *             when GetLog refuses its configuration
	 */
	public static void main(String[] args) throws ConfigurationException {
		Map<String, String> params = new HashMap<>();
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			params.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		EdgeCommand edgeCommand = new EdgeCommand(UUID.randomUUID().toString(), args.length > 1 ? args[1] : "",
				params);
		DeviceRuntimeExample runtime = new DeviceRuntimeExample(Long.getLong(GetLog.MAX_FILE_UPLOAD_SIZE, 1024),
				new PrintingClientIdentity());
		try {
			runtime.command(MachineCommandType.valueOf(args[0])).doCommand(edgeCommand, new PrintingCloudGateway(),
					new StringBuffer());
		} finally {
			runtime.deactivate();
		}
	}
}
