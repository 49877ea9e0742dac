/*
 * Handles the PROSYST_KEY machine command by installing a Base64-encoded key file sent in the
 * command parameters. doCommand checks the version and prosyst_key parameters and decodes the key.
 * It then writes the key to domain.crp in a per-version folder below DEFAULT_KEY_FOLDER, first
 * moving any existing file to a .old sibling. The work runs inside AccessController.doPrivileged:
 * a CommandException thrown there comes back wrapped in PrivilegedActionException and becomes a
 * FAILURE status, while the SUCCESS status is submitted from inside the action. The expiration of
 * the old and new keys is only logged and does not decide the outcome.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.prosyst.security.domain.ExpirationReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immediate component, so it is created and activated as soon as its references are satisfied
 * rather than on first use.
 */
@Component(immediate=true)
public class ProsystKeyCommand implements IMachineComm {
	private static final String PROSYST_KEY_FILE = "domain.crp";
	public  static final String VERSION_KEY = "version";
	public  static final String PROSYST_KEY = "prosyst_key";
	
	private static Logger _logger = LoggerFactory.getLogger(ProsystKeyCommand.class); 
	private final static MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();
	/**
	 * Base folder for keys, ending in a separator so a version string can be appended directly;
	 * with version 1.2 the key lands at DATA_ROOT_FOLDER/security/prosyst/1.2/domain.crp.
	 */
	private static final String  DEFAULT_KEY_FOLDER  = (MachineCommandHandler.DATA_ROOT_FOLDER
				+ File.separatorChar + "security" + File.separatorChar + "prosyst" + File.separatorChar);

	@Activate
	public void activate() {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("service-starting"));
		}
	}
	
	@Deactivate
	public void deactivate() {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("service-stopping"));
		}
	}
	
	@Override
	public MachineCommandType getMachineCommandType() {
		return MachineCommandType.PROSYST_KEY;
	}
	
	@Override
	public void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage) {
		// The start time feeds the duration recorded in every status submitted below, on success
		// or failure.
		long startTime = System.currentTimeMillis();
		statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), _resources.getString("ProsystKeyCommand.prosyst-key-update.start")));

		// Final copies so the anonymous action below can reach the parameters.
		final ICloudGateway cGateway = cloudGateway;
		final EdgeCommand command = edgeCommand;
		try {
			// Checked exceptions thrown from run arrive wrapped in PrivilegedActionException;
			// unchecked ones are not wrapped and propagate out of doCommand past the catch below.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
	            @Override
	            public Void run () throws CommandException {
        			String version  = command.getParamsOrDefault(VERSION_KEY, null);
        			String keyStr   = command.getParamsOrDefault(PROSYST_KEY, null);
        			// A null, empty or whitespace-only version is rejected before anything touches
        			// the disk; the same rule applies to the key next.
        			if(version == null || version.trim().length() == 0) {
        				throw new CommandException(_resources.getString("ProsystKeyCommand.missing_version"));
        			}
        			if(keyStr == null || keyStr.trim().length() == 0) {
        				throw new CommandException(_resources.getString("ProsystKeyCommand.missing_key"));
        			}
        			// Decoding uses the trimmed text, and a string that decodes to zero bytes is
        			// treated the same as a missing key.
        			byte[] prosystKey = Base64.decode(keyStr.trim());
        			if(prosystKey == null || prosystKey.length == 0) {
        				throw new CommandException(_resources.getString("ProsystKeyCommand.missing_key"));
        			}
        			try {
        				String keyLocation = DEFAULT_KEY_FOLDER + version + File.separatorChar + "domain.crp";

        				Path keyFileDir = Paths.get(keyLocation);
        				Path keyBaseDir = Paths.get(DEFAULT_KEY_FOLDER).toAbsolutePath().normalize();
        				// Both paths are made absolute and normalized before comparing, so a
        				// version such as ../../other, which resolves outside DEFAULT_KEY_FOLDER,
        				// is rejected before any file is moved or written.
        				if(!keyFileDir.toAbsolutePath().normalize().startsWith(keyBaseDir)) {
        					throw new CommandException("Invalid version: " + version);
        				}

        				// Save the old file if exists and read the expiration time
        				if(keyFileDir.toFile().exists()) {
        					// The backup name is the key path plus .old, for example
        					// .../1.2/domain.crp.old; it is removed first because Files.move
        					// without options fails when the target already exists.
        					Path oldKeyDir = Paths.get(keyLocation + ".old");
        					deepDelete(oldKeyDir);
        					// save old version if exists
        					Files.move(keyFileDir,  oldKeyDir);
            				try {
            					ExpirationReader reader = new ExpirationReader(oldKeyDir.toFile());
            					// A result of 0 is logged as unlimited; any failure reading the
            					// old key is only logged and the install goes on.
            					int expire = reader.checkDate(false);
            					_logger.info(_resources.getString("ProsystKeyCommand.old.key", expire == 0 ? "unlimited" : expire));
            				}catch (Exception ee) {
            					_logger.error(_resources.getString("ProsystKeyCommand.parse.key"), ee);
            				}        			    			
         				}		
        				
        				// Creates the version folder on first install; Files.write then creates
        				// the file, or truncates and overwrites an existing one.
        				keyFileDir.toFile().getParentFile().mkdirs();
						Files.write(keyFileDir,  prosystKey);
						
        				String statusMsg = _resources.getString("ProsystKeyCommand.license-key.installed", keyLocation);
        				if (_logger.isDebugEnabled()) {
               				_logger.debug(statusMsg);
        				}
    	     			statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), statusMsg));
    	     			
        				try {
        					// The new key's expiry is read back only for the log; a parse failure
        					// here does not undo the write or change the SUCCESS result.
        					ExpirationReader reader = new ExpirationReader(keyFileDir.toFile());
        					int expire = reader.checkDate(false);
        					_logger.info(_resources.getString("ProsystKeyCommand.new.key", expire == 0 ? "unlimited" : expire));
        				}catch (Exception ee) {
        					_logger.error(_resources.getString("ProsystKeyCommand.parse.key"), ee);
        				}  

					} catch (IOException e) {
						// An I/O failure from the move or the write becomes a CommandException, so
						// it is reported through the FAILURE path below.
						throw new CommandException(_resources.getString("ProsystKeyCommand.error_saving"), e);
					}					
	                        		   
        			//
        			// Send a successful command response
        			//
        			String statusMsg = _resources.getString("ProsystKeyCommand.prosyst-key-update.success");

    				if (_logger.isDebugEnabled()) {
           				_logger.debug(statusMsg);
    				}
        			statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), statusMsg));
        			// SUCCESS is submitted from inside the privileged action, after both status
        			// detail messages have been appended.
        			cGateway.submitStatus(MachineCommandHandler.createCommandStatus(command.getId(), TaskStatus.SUCCESS, statusMsg, 
        					statusDetailedMessage, startTime, System.currentTimeMillis()));	        			
        			return null;
	            }
	        });
		} catch (PrivilegedActionException pae) {
			// The cause is the exception thrown inside run; for a CommandException its reason
			// becomes the FAILURE status message.
			Throwable th = pae.getCause();
			if (th instanceof CommandException) {
			    // CommandException. Return Error response
				_logger.error(((CommandException) th).getReason());
				statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), ((CommandException) th).getReason()));
				cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, ((CommandException) th).getReason(), 
							statusDetailedMessage, startTime, System.currentTimeMillis()));
			} else {
			    // Exception. Return Error response.
				String errMsg = th.getMessage();
				// An exception without a message falls back to the generic resource text, so the
				// status message here is never null.
				if (errMsg == null) {
					errMsg = _resources.getString("ProsystKeyCommand.error_generic");
				}
				_logger.error(errMsg);
				statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), errMsg));
				cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, 
						statusDetailedMessage, startTime, System.currentTimeMillis()));
			}
		}
	}
	
	/**
	 * Recursively removes a file or a whole directory tree, and does nothing for a path that does
	 * not exist; entries are deleted before their directory because File.delete only removes empty
	 * directories.
	 */
	private void deepDelete(Path p) {
		if(!p.toFile().exists()) return;
	
		// delete a file
		if(p.toFile().isFile()) {
			p.toFile().delete();
			return;
		}
		// delete a folder:
		for(String entry : p.toFile().list()) {
			deepDelete(p.resolve(entry));
		}
		p.toFile().delete();		
	}
}
