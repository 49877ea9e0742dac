/*
 * Builds a system log query for the RunSystemCommand base class from the edge command parameters:
 * journalctl on Linux, or log show on macOS. The same six parameter keys map to each tool's own
 * flags, for example since to --since or to --start. A blank or absent value adds no flag. The
 * platform is fixed once, when the class loads.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Component(immediate=true,
		name=RunJournalctl.SERVICE_PID, 
		provide=IMachineComm.class)
public class RunJournalctl extends RunSystemCommand implements IMachineComm {
	
	protected static final String SERVICE_PID = "com.ge.dspmicro.commandhandler.machinecomm.RunJournalctl";
	private static final String OS_NAME = System.getProperty("os.name");
	/**
	 * Read once at class load; a JVM whose os.name starts with neither Mac nor Darwin gets the
	 * journalctl form.
	 */
	private static final boolean IS_MAC = OS_NAME.startsWith("Mac") || OS_NAME.startsWith("Darwin");
	protected static final String PARAM_KEY_COMPONENT = "component";
	protected static final String PARAM_KEY_PRIORITY = "priority";
	protected static final String PARAM_KEY_SINCE = "since";
	protected static final String PARAM_KEY_UNTIL = "until";
	protected static final String PARAM_KEY_USE_UTC = "useUTC";
	protected static final String PARAM_KEY_USE_JSON = "useJSON";
	
	/**
	 * Indexed by the numeric priority parameter, 0 for emerg through 7 for debug; for example
	 * priority 3 becomes --priority err.
	 */
	private static final String[] LOG_LEVELS_JOURNALCTL = new String[] { "emerg", "alert", "crit", "err", "warning", "notice", "info", "debug" };

	@Override
	protected String getServicePid() {
		return SERVICE_PID;
	}

	@Override
	public MachineCommandType getMachineCommandType() {
		return MachineCommandType.RUN_JOURNALCTL;
	}

	@Override
	protected String[] getCommandTokens(EdgeCommand command) throws CommandException {
		if (IS_MAC) {
			return getCommandTokensForMac(command);
		} else {
			return getCommandTokensForLinux(command);
		}
	}
	
	private String[] getCommandTokensForLinux(EdgeCommand command) {
		ArrayList<String> commandTokens = new ArrayList<String>();
		commandTokens.add("journalctl");
		
		// parse params if needed
		if (command.getParamsCount() == 0) {
			commandTokens.toArray(new String[commandTokens.size()]);
		}
		
		// Absent keys default to an empty string, which isNotBlank rejects, so missing and blank
		// parameters behave the same. With component=myapp, priority=4 and useJSON=true the result
		// is journalctl --unit myapp --priority warning --output json.
		String value = command.getParamsOrDefault(PARAM_KEY_COMPONENT, "");
		if (StringUtils.isNotBlank(value)) {
			commandTokens.add("--unit");
			commandTokens.add(value);
		}
		
		value = command.getParamsOrDefault(PARAM_KEY_PRIORITY, "");
		if (StringUtils.isNotBlank(value)) {
			// A non-numeric priority throws NumberFormatException and a number outside 0 to 7
			// throws ArrayIndexOutOfBoundsException; neither is caught in this class.
			int logLevel = Integer.parseInt(value);
			commandTokens.add("--priority");
			commandTokens.add(LOG_LEVELS_JOURNALCTL[logLevel]);
		}
	
		value = command.getParamsOrDefault(PARAM_KEY_SINCE, "");
		if (StringUtils.isNotBlank(value)) {
			commandTokens.add("--since");
			commandTokens.add(value);
		}
		
		value = command.getParamsOrDefault(PARAM_KEY_UNTIL, "");
		if (StringUtils.isNotBlank(value)) {
			commandTokens.add("--until");
			commandTokens.add(value);
		}
		
		value = command.getParamsOrDefault(PARAM_KEY_USE_UTC, "");
		// Boolean.parseBoolean is true only for true in any letter case, so a value such as yes
		// adds no flag.
		if (StringUtils.isNotBlank(value) && Boolean.parseBoolean(value)) {
			commandTokens.add("--utc");
		}	
		
		value = command.getParamsOrDefault(PARAM_KEY_USE_JSON, "");
		if (StringUtils.isNotBlank(value) && Boolean.parseBoolean(value)) {
			commandTokens.add("--output");
			commandTokens.add("json");
		}
		
		return commandTokens.toArray(new String[commandTokens.size()]);
	}
	
	private String[] getCommandTokensForMac(EdgeCommand command) {
		ArrayList<String> commandTokens = new ArrayList<String>();
		commandTokens.add("log");
		commandTokens.add("show");
		
		// parse params if needed
		if (command.getParamsCount() == 0) {
			commandTokens.toArray(new String[commandTokens.size()]);
		}
		
		String value = command.getParamsOrDefault(PARAM_KEY_COMPONENT, "");
		if (StringUtils.isNotBlank(value)) {
			commandTokens.add("--predicate");
			// The component value is placed inside double quotes in a predicate, so
			// component=myapp gives --predicate process contains "myapp".
			commandTokens.add("process contains \"" + value + "\"");
		}
		
		value = command.getParamsOrDefault(PARAM_KEY_PRIORITY, "");
		if (StringUtils.isNotBlank(value)) {
			// A non-numeric priority throws NumberFormatException here; unlike the Linux path, any
			// integer is accepted.
			int logLevel = Integer.parseInt(value);
			// --debug level is the superset for mac, containing --info and --default info. 
			// --info level is the superset of --default info.
			// --default info contains info, notice, warning, error and fault.
			List<String> priorityTokens = getMacLogPriorityTokens(logLevel);
			if (!priorityTokens.isEmpty()) {
				commandTokens.addAll(priorityTokens);
			}
		}

		value = command.getParamsOrDefault(PARAM_KEY_SINCE, "");
		if (StringUtils.isNotBlank(value)) {
			// On macOS, since and until map to --start and --end.
			commandTokens.add("--start");
			commandTokens.add(value);
		}
		
		value = command.getParamsOrDefault(PARAM_KEY_UNTIL, "");
		if (StringUtils.isNotBlank(value)) {
			commandTokens.add("--end");
			commandTokens.add(value);
		}
		
		value = command.getParamsOrDefault(PARAM_KEY_USE_UTC, "");
		if (StringUtils.isNotBlank(value) && Boolean.parseBoolean(value)) {
			// useUTC adds --timezone utc here in place of journalctl's --utc.
			commandTokens.add("--timezone");
			commandTokens.add("utc");
		}	
		
		value = command.getParamsOrDefault(PARAM_KEY_USE_JSON, "");
		if (StringUtils.isNotBlank(value) && Boolean.parseBoolean(value)) {
			commandTokens.add("--style");
			commandTokens.add("json");
		}
		
		return commandTokens.toArray(new String[commandTokens.size()]);
	}
	
	/**
	 * Returns --info for 6 and --info plus --debug for 7; every other value, including 0 to 5,
	 * yields an empty list.
	 */
	private List<String> getMacLogPriorityTokens(int logLevel) {
		ArrayList<String> tokens = new ArrayList<String>();
		switch (logLevel) {
		case 6:
			tokens.add("--info");
			break;
		case 7:
			tokens.add("--info");
			tokens.add("--debug");
			break;
		}
		return tokens;
	}

	@Override
	@Reference(type = '?')
	public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
		super.setHttpClientFactory(service);
	}

}
