/*
 * Handles the GETLOG machine command: it reads a "scheme:path" log reference from the command's
 * "name" parameter and uploads that log to the command's URL as a multipart HTTP PUT. Scheme
 * "machine" reads a file under the machine log directory. Any other scheme is looked up as the
 * name of a dynamically registered ILogsHandler, which supplies the content as a stream.
 * Activation converts the configured upload limit from megabytes to bytes, and the HTTP client
 * exists only while the client factory service is bound. Failures report FAILURE through
 * submitCloudStatus and return early, and a completed upload reports SUCCESS to the cloud gateway.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.device.api.getlogs.ILogsHandler;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get log implementation.
 *
 */
@Component(immediate = true, name = "com.ge.dspmicro.device.commandhandler.machinecomm.getlog", designate = GetLog.GetLogConfiguration.class, provide = IMachineComm.class, configurationPolicy = ConfigurationPolicy.require)
public class GetLog implements IMachineComm {

    /**
     * The service's PID.
     */
    public static final String SERVICE_PID = "com.ge.dspmicro.device.commandhandler.machinecomm.getlog";

    /**
     * The configuration property name for the maximum file upload size configuration.
     */
    public static final String MAX_FILE_UPLOAD_SIZE = SERVICE_PID + ".max.file.upload.size";

    /**
     * Machine log regular expression pattern string.
     */
    private static final String MACHINE_LOG_REGEX = "(.*):\\/*(.*)";

    /**
     * Typed view of the component properties, rebuilt by loadDictionary on each activation.
     */
    private GetLogConfiguration config;

    private ISecurityUtils securityUtils;

    private IPredixCloudHttpClientFactory httpClientFactory;

    /**
     * Created when the factory is bound and set back to null by closeHttpClient; while it is null,
     * doCommand fails with the "not.enrolled" message.
     */
    private IHttpClient httpClient;

    /**
     * Upload limit in bytes, derived from the megabyte setting; files of this length or longer are
     * refused.
     */
    private long maxFileUploadSize;

    /**
     * Maps handler name to handler; doCommand matches the URI scheme against these names, and the
     * concurrent map lets dynamic add and remove calls run while a command reads it.
     */
    private Map<String, ILogsHandler> logsHandlers = new ConcurrentHashMap<>();

    /** machine URI scheme. */
    private static final String MACHINE_PATH_SCHEME = "machine";

    /** machine log file directory. */
    static final String MACHINE_LOG_FILE_PATH = MachineCommandHandler.DATA_ROOT_FOLDER + File.separator + "logs"
        + File.separator;

    /** Minimum value for the maximum file upload size. */
    public static final long MIN_FILE_UPLOAD_MAX_SIZE = 0;

    private static Logger _logger = LoggerFactory.getLogger(GetLog.class);
    private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

    /**
     * OSGi DS component activation method
     *
     * @param ctx
     *            The ComponentContext object
     * @throws ConfigurationException
     */
    @Activate
    public void activate(final ComponentContext ctx) throws ConfigurationException {
        // Binds the configuration PID to this bundle's location before the properties are read;
        // securityUtils is a mandatory reference, so it is bound before activate runs.
        securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());
        Dictionary<?, ?> props = ctx.getProperties();
        loadDictionary(props);
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("service-starting"));
        }
    }

    private void loadDictionary(Dictionary<?, ?> props) throws ConfigurationException {
        // Turns the raw dictionary into the annotated configuration interface so values come back
        // as typed longs.
        this.config = MetaConfigurable.createConfigurable(GetLogConfiguration.class, props, true);
        try {
            // Convert file size to bytes
            long maxFileSize = this.config.maxFileUploadSize();
            // Megabytes to bytes: the default 1024 gives 1024 * 1048576 = 1073741824, and a
            // setting of 0 gives 0, which makes every file too large.
            this.maxFileUploadSize = maxFileSize * (1024 * 1024);
        } catch (Exception e) {
            // Any failure reading the value, such as a missing or non-numeric property, surfaces
            // as a configuration error naming the property, so activation fails.
            throw new ConfigurationException(MAX_FILE_UPLOAD_SIZE,
                _resources.getString("GetLog.max.file.upload.size.missing"));
        }
    }

    /**
     * OSGi DS component deactivation method.
     */
    @Deactivate
    public void deactivate() {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("service-stopping"));
        }
        // Releases the client through the factory so it is not left registered after the component
        // stops.
        closeHttpClient();
    }

    @Override
    public void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage) {
        // Start time carried into every status this command submits, so each status records the
        // full duration.
        long startTime = System.currentTimeMillis();
        String statusMsg = _resources.getString("GetLog.getlog.start");
        statusDetailedMessage
            .append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), statusMsg));

        // Validate the upload URL
        String uploadUrlStr = edgeCommand.getUrl();
        // An empty upload URL fails before the client or the log reference is examined.
        if (uploadUrlStr.isEmpty()) {
            String errMsg = _resources.getString("no_url");
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        }

        // Reads the field once, so the rest of the command keeps using the same client even if
        // closeHttpClient clears the field meanwhile.
        IHttpClient hClient = this.httpClient;
        if (hClient == null) {
            String errMsg = _resources.getString("not.enrolled");
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        }

        // Parse the requested log URI
        String logUriNameKey = "name";
        // When "name" is absent, the default is the localized "not.found" text, which then goes
        // through parseURI like any other reference.
        String logURI = edgeCommand.getParamsOrDefault(logUriNameKey,
            _resources.getString("not.found", logUriNameKey));
        URI machineLogFileURI;
        String scheme;

        try {
            // A reference without a colon, or with an unusable scheme, ends here with the
            // "uri_invalid" status.
            machineLogFileURI = parseURI(logURI);
            scheme = machineLogFileURI.getScheme();
            // A URI with no scheme is handled the same way as a syntax error, through the shared
            // catch below.
            if (scheme == null) {
                throw new CommandException("Empty scheme");
            }
        } catch (URISyntaxException | CommandException e) {
            String errMsg = _resources.getString("GetLog.uri_invalid", logURI);
            _logger.error(errMsg, e);
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        }

        URI uploadUri;
        try {
            // The upload URL is parsed only after the log reference has been accepted, so a bad
            // reference is reported first.
            uploadUri = new URI(uploadUrlStr);
        } catch (URISyntaxException e) {
            String errMsg = _resources.getString("bad_url", uploadUrlStr);
            _logger.error(errMsg);
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        }

        String logFileName = machineLogFileURI.getPath();

        statusDetailedMessage
            .append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), _resources.getString("GetLog.uploading-logs")));
        try {
            HttpPut request = null;
            // Only the exact lowercase scheme "machine" reads the local file system; every other
            // scheme, such as "Machine", goes to handler lookup.
            if (!scheme.equals(MACHINE_PATH_SCHEME)) {
                // Returns null when no handler has registered under this scheme name, which
                // becomes a failure status naming the scheme.
                ILogsHandler logsHandler = getLogsHandlerFromScheme(scheme);
                if (logsHandler == null) {
                    String errMsg = _resources.getString("MachineCommandHandler.no.handler.found.for.scheme", scheme);
                    _logger.error(errMsg);
                    submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
                    return;
                }
                request = buildRequest(logsHandler.getLogContent(logFileName), logFileName, uploadUri);
            } else {
                try {
                    // The file checks and the stream opening run privileged, so they use this
                    // bundle's permissions rather than those of the calling code. The checks run
                    // in a fixed order: existence and hidden state, then size, then containment in
                    // the logs directory, and the request is built only after all three pass.
                    request = AccessController.doPrivileged(new PrivilegedExceptionAction<HttpPut>() {

                        @Override
                        public HttpPut run() throws CommandException {
                            // Builds the file from the logs directory plus the URI path, so
                            // "machine:../x" becomes a path under logs containing "/../x", which
                            // checkPathTraversal later rejects.
                            File machineLogFile = getMachineFile(machineLogFileURI);
                            if (!machineLogFile.exists() || machineLogFile.isHidden()) {
                                String errMsg = _resources.getString("not.found", logURI);
                                _logger.error(errMsg);
                                submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
                                return null;
                            }
                            // The limit is exclusive: a file exactly maxFileUploadSize bytes long is
                            // rejected. With the default of 1024 MB the limit is 1073741824 bytes,
                            // and a configured value of 0 rejects every file.
                            if (machineLogFile.length() >= maxFileUploadSize) {
                                String errMsg = _resources.getString("GetLog.file.too.large", logURI,
                                    maxFileUploadSize, machineLogFile.length());
                                _logger.error(errMsg);
                                submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
                                return null;
                            }
                            // Canonical containment check: a reference that resolves outside the
                            // logs directory throws CommandException, which escapes run wrapped in
                            // PrivilegedActionException.
                            checkPathTraversal(machineLogFile, new File(getMachineLogsDirectory(MACHINE_LOG_FILE_PATH)));
                            return buildRequest(machineLogFile, uploadUri);
                        }
                    });
                } catch (PrivilegedActionException pae) {
                    // run declares only CommandException, so this unwraps it and rethrows it to
                    // the CommandException catch below, which reports its reason.
                    if (pae.getException() instanceof CommandException) {
                        throw (CommandException) pae.getException();
                    }
                }
            }
            // When privileged block handle the error response, but returns null request
            if (null == request) {
                return;
            }

            // Sends the PUT through the client captured at the start of the command.
            HttpResponseWrapper response = hClient.sendRequest(request);
            if (response == null) {
                String errMsg = _resources.getString("null.response");
                _logger.error(errMsg);
                submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
                return;
            }
            // Only 200, 201, 202 and 204 count as success; any other code, including 3xx, fails
            // with the code and reason phrase in the message.
            if (response.getStatusCode() != HttpStatus.SC_OK && response.getStatusCode() != HttpStatus.SC_CREATED
                && response.getStatusCode() != HttpStatus.SC_ACCEPTED && response.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
                String errMsg = _resources.getString("MachineCommandHandler.logfile.http.error",
                    response.getStatusCode(), response.getReasonPhrase());
                submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
                return;
            }
        } catch (InterruptedException e) {
            // uploadUri is always assigned here, because a bad upload URL returned before this try
            // block.
            String errMsg = _resources.getString("MachineCommandHandler.logfile.upload.error", uploadUri.toString(),
                e.getMessage());
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        } catch (CommandException e) {
            // Carries the reason from the builders, the traversal check or a handler, such as
            // "log_path_not_allowed" or a missing-entity message.
            String errMsg = e.getReason();
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        } catch (FileNotFoundException fnfe) {
            // Reports the requested path and scheme, so a handler that cannot find its log yields
            // the same message shape as a missing file.
            String errMsg = _resources.getString("MachineCommandHandler.no.logfile", logFileName, scheme);
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        }

        String strMsg = _resources.getString("GetLog.getlog.success");
        if (_logger.isDebugEnabled()) {
            _logger.debug(strMsg);
        }
        // Success carries every detail line appended during the command together with the start
        // and end times.
        cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS,
            strMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
    }

    /**
     * Submit cloud status
     *
     * @param edgeCommand
     * @param cloudGateway
     * @param statusDetailedMessage
     * @param startTime
     * @param errMsg
     */
    void submitCloudStatus(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage,
                           long startTime, String errMsg) {
        // Logs every failure, including ones the caller has already logged, then appends it to the
        // detail buffer so the FAILURE status carries the whole history.
        _logger.error(errMsg);
        statusDetailedMessage
            .append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
        cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE,
            errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
    }

    /**
     * Returns null for an unknown scheme; the method is protected so a subclass can change how
     * handlers are chosen.
     */
    protected ILogsHandler getLogsHandlerFromScheme(String scheme) {
        return this.logsHandlers.get(scheme);
    }

    /**
     * Throws CommandException for null input or for a string with no colon, and URISyntaxException
     * when the URI constructor rejects the scheme.
     */
    private URI parseURI(String machineLogUriStr) throws URISyntaxException, CommandException {

        // Check uri is null or not. If null, throw exception.
        if (machineLogUriStr == null) {
            throw new CommandException(_resources.getString("GetLog.uri_invalid", machineLogUriStr));
        }
        Pattern pattern = Pattern.compile(MACHINE_LOG_REGEX);
        Matcher matcher = pattern.matcher(machineLogUriStr);
        if (matcher.find()) {
            String scheme = matcher.group(1);
            String path = "/" + matcher.group(2);
            return new URI(scheme, null, path, null);
        } else {
            throw new CommandException(_resources.getString("GetLog.uri_invalid", machineLogUriStr));
        }
    }

    File getMachineFile(URI logFileURI) {
        // The directory constant ends with a separator and the URI path starts with "/", so the
        // joined path holds a doubled separator, which File normalizes away.
        return new File(getMachineLogsDirectory(MACHINE_LOG_FILE_PATH) + logFileURI.getPath());
    }

    /**
     * Returns the directory that machine log files are read from.
     *
     * @return the machine logs directory
     */
    String getMachineLogsDirectory(String logsPath) {
        // Returns its argument unchanged; both getMachineFile and the traversal check call it, so
        // overriding it moves the file lookup and the allowed root together.
        return logsPath;
    }

    /**
     * Build the request to upload the machine log
     *
     * @param machineLogFile
     *            the machine log file
     * @param uploadUrl
     *            the upload url
     * @return the request
     * @throws CommandException
     */
    HttpPut buildRequest(File machineLogFile, URI uploadUrl) throws CommandException {

        // The entity is null only when the file could not be opened, and that case becomes a
        // CommandException naming the file.
        HttpEntity entity = buildLogFileEntity(machineLogFile);
        if (entity == null) {
            throw new CommandException(
                _resources.getString("MachineCommandHandler.no.machine-log-file", machineLogFile));
        }

        HttpPut request = new HttpPut(uploadUrl);
        request.setEntity(entity);
        // Uses only the file's own name, so no directory part reaches the upload target.
        request.addHeader("Content-Disposition", "attachment; filename=" + machineLogFile.getName());
        return request;
    }

    /**
     * This method will convert the machine log files contents into multipart form data.
     *
     * @return the Http entity content
     */
    private HttpEntity buildLogFileEntity(final File machineLogFile) {

        // Opening the file runs privileged for the same reason as the checks in doCommand. The
        // stream is handed to the entity unclosed and is read when the client writes the request.
        return AccessController.doPrivileged(new PrivilegedAction<HttpEntity>() {
            @Override
            public HttpEntity run() {
                MultipartEntityBuilder entityBuilder;
                try {
                    String name = machineLogFile.getName();
                    // Builds one form part named "file" that carries the file name, in
                    // browser-compatible multipart mode.
                    entityBuilder = MultipartEntityBuilder.create()
                            .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                            .addPart("file",
                                    new InputStreamBody(
                                            new FileInputStream(machineLogFile),
                                            name))
                            .setContentType(ContentType.MULTIPART_FORM_DATA);
                } catch (IOException ee) {
                    // An IOException while opening the file, such as FileNotFoundException, is
                    // logged here and turned into a null entity for the caller to report.
                    _logger.error(_resources.getString("MachineCommandHandler.LogFileNotFound.exception",
                            machineLogFile), ee);
                    return null;
                }
                return entityBuilder.build();
            }
        });
    }

    /**
     * Build the request to upload the log content
     *
     * @param logContent
     *            the log content
     * @param logFileName
     *            the log file name
     * @param uploadUrl
     *            the upload url
     * @return the request
     * @throws CommandException
     */
    HttpPut buildRequest(InputStream logContent, String logFileName, URI uploadUrl) throws CommandException {

        // The handler's stream goes in as it is, and unlike the machine-file path this one applies
        // no size limit.
        HttpEntity entity = buildLogFileEntity(logContent, logFileName);
        if (entity == null) {
            throw new CommandException(
                _resources.getString("MachineCommandHandler.no.logfile", logFileName,
                    uploadUrl.getScheme()));
        }

        HttpPut request = new HttpPut(uploadUrl);
        request.setEntity(entity);
        // The filename header takes the URI path as it is, leading slash included, for example
        // "attachment; filename=/app/a.log".
        request.addHeader("Content-Disposition", "attachment; filename=" + logFileName);
        return request;
    }

    /**
     * This method will convert the log content into multipart form data.
     *
     * @return the Http entity content
     */
    private HttpEntity buildLogFileEntity(final InputStream logContent, final String logFileName) {
        return AccessController.doPrivileged(new PrivilegedAction<HttpEntity>() {
            @Override
            public HttpEntity run() {
                // Wraps the supplied stream directly, so the handler's content is read only when
                // the request is sent.
                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
                        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .addPart("file", new InputStreamBody(logContent, logFileName))
                        .setContentType(ContentType.MULTIPART_FORM_DATA);
                return entityBuilder.build();
            }
        });
    }

    /**
     * Accepts only files strictly inside allowedDirectory after "..", "." and symbolic links are
     * resolved; otherwise it throws CommandException.
     */
    void checkPathTraversal(File requestedFile, File allowedDirectory) throws CommandException {
        try {
            // Both sides are lower-cased, so the prefix test ignores case. Both are canonical, so a
            // logs directory reached through a symbolic link matches its own canonical children.
            String parent = allowedDirectory.getCanonicalPath().toLowerCase();
            String child = requestedFile.getCanonicalPath().toLowerCase();
            // The prefix ends with a separator, so a sibling directory whose name starts with the
            // same characters as the logs directory does not pass.
            if (!child.startsWith(parent + File.separator)) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("checkPathTraversal parent=" + parent + " child=" + child);
                }
                throw new CommandException(
                    _resources.getString("GetLog.log_path_not_allowed", requestedFile.getAbsolutePath()));
            }
        } catch (IOException e) {
            // getCanonicalPath can throw IOException; that failure is logged and rethrown as a
            // CommandException keeping the cause, so the command fails rather than skipping the
            // check.
            String errMsg = _resources.getString("GetLog.canonocalization_error", requestedFile.getPath());
            _logger.error(errMsg);
            throw new CommandException(errMsg, e);
        }
    }

    @Override
    public MachineCommandType getMachineCommandType() {
        // Identifies this implementation as the one for GETLOG commands.
        return MachineCommandType.GETLOG;
    }

    /**
     * Set the HttpClientFactory OSGi Service.
     *
     * @param service
     *            The HttpClientFactory instance
     */
    @Reference(type = '?')
    public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
        // The reference is optional, so the component can be active with no factory, and then
        // doCommand fails as not enrolled.
        this.httpClientFactory = service;
        try {
            this.httpClient = this.httpClientFactory.createPredixCloudHttpClient();
        } catch (ConfigurationException e) {
            // If creating the client fails, the factory stays stored but httpClient keeps its
            // previous value, which is null on a first bind.
            _logger.error(_resources.getString("create-httpclient.error"), e);
        }
    }

    /**
     * Unset the HttpClientFactory OSGi Service.
     *
     * @param service
     *            The HttpClientFactory instance
     */
    public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
        // Deletes the client and clears both fields only when a client exists; otherwise the
        // factory field stays set.
        closeHttpClient();
    }

    /**
     * Delete the associated HTTP client
     */
    private void closeHttpClient() {
        if (this.httpClient != null) {
            // The client is returned to the factory that created it before either reference is
            // dropped.
            this.httpClientFactory.deleteHttpClient(this.httpClient);
            this.httpClient = null;
            this.httpClientFactory = null;
        }
    }

    /**
     * Add a log handler.
     *
     * @param logsHandler
     *            the logsHandler to add
     * @throws CommandException
     */
    @Reference(optional = true, multiple = true, dynamic = true)
    public void addLogsHandler(ILogsHandler logsHandler) throws CommandException {
        // A second handler with a name already in use is rejected by exception, and the first one
        // stays registered.
        if (this.logsHandlers.containsKey(logsHandler.getHandlerName())) {
            _logger.error(_resources.getString("MachineCommandHandler.duplicate.logshandler.name",
                logsHandler.getHandlerName()));
            throw new CommandException(_resources.getString("MachineCommandHandler.duplicate.logshandler.name",
                logsHandler.getHandlerName()));
        }
        this.logsHandlers.put(logsHandler.getHandlerName(), logsHandler);
    }

    /**
     * Remove a log handler.
     *
     * @param logsHandler
     *            the logsHandler to remove
     */
    public void removeLogsHandler(ILogsHandler logsHandler) {
        // Removes by name, so it drops whichever handler currently holds that name in the map.
        this.logsHandlers.remove(logsHandler.getHandlerName());
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtils) {
        // Clearing this field leaves activate unable to bind configuration until a new service is
        // set.
        this.securityUtils = null;
    }

    /**
     * Metadata for the configuration; names and descriptions come from the localization bundle.
     */
    @Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/getlogbundle")
    interface GetLogConfiguration {

        /**
         * Value in megabytes, required, with a default of 1024 and a lower bound of 0;
         * loadDictionary converts it to bytes.
         */
        @Meta.AD(id = MAX_FILE_UPLOAD_SIZE, name = "%maxfileuploadsize.name", description = "%maxfileuploadsize.description", required = true, deflt = "1024", min = MIN_FILE_UPLOAD_MAX_SIZE + "")
        public long maxFileUploadSize();
    }
}
