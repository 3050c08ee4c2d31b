package com.ge.dspmicro.devicedetail.comms;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.devicedetail.DeviceDetailConstants;
import com.ge.dspmicro.devicedetail.DeviceDetailResources;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.google.protobuf.util.Timestamps;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immediate component that answers the GET_DEVICE_INFO machine command by uploading the SIM info
 * JSON to the URL carried in the command.
 */
@Component(immediate = true)
public class GetDeviceInfoCommand implements IMachineComm {

	private static Logger _logger = LoggerFactory.getLogger(GetDeviceInfoCommand.class);

	// resource strings
	private static final DeviceDetailResources _resources = DeviceDetailResources.getInstance();

	// device info folder and file
	private static final File DEVICE_INFO_FOLDER = new File(DeviceDetailConstants.PREDIX_MACHINE_DATA_ROOT
			+ File.separatorChar + "appdata" + File.separatorChar + "deviceinfo");
	private static final String SIM_INFO_FILENAME = "siminfo.json";
	/**
	 * Resolved once at class load as <data root>/appdata/deviceinfo/siminfo.json, so changing
	 * predix.data.dir afterwards has no effect.
	 */
	private static final Path SIM_INFO_PATH = DEVICE_INFO_FOLDER.toPath().resolve(SIM_INFO_FILENAME);
	/**
	 * Sent in place of the file when it does not exist, so the upload always carries a JSON body.
	 */
	private static final String NO_SIM_INFO_JSON = "{\"simInfo\": []}";

	// access to cloud via authenticated http client
	private IHttpClient httpClient;
	private IPredixCloudHttpClientFactory httpClientFactory;
	
	/**
	 * Activate
	 */
	@Activate
	public void activate() throws ConfigurationException {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Service starting");
		}
	}

	/**
	 * Deactivate
	 */
	@Deactivate
	public void deactivate() {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Service stopping");
		}
		closeHttpClient();
	}

	@Override
	public MachineCommandType getMachineCommandType() {
		return MachineCommandType.GET_DEVICE_INFO;
	}

	@Override
	public void doCommand(EdgeCommand edgeCommand, final ICloudGateway cloudGateway, final StringBuffer statusDetailedMessage) {
		// Uploads the SIM info file, or an empty SIM info list if the file does not exist.
		final Long startTime = System.currentTimeMillis();
		String errMsg;
		// Null when no factory is bound, after unbind, or when client creation threw; the command
		// then fails at once without touching the network.
		if (httpClient == null) {
			errMsg = _resources.getString("not.enrolled");
			_logger.error(errMsg);
			statusDetailedMessage.append(statusDetailsMsg(getClass().toString(), errMsg));
			cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg,
					statusDetailedMessage, startTime, System.currentTimeMillis()));
			return;
		}
		final String commandId = edgeCommand.getId();
		final String urlString = edgeCommand.getUrl();
		// Runs the file read and the HTTP call with this bundle's permissions rather than the
		// caller's.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				HttpResponseWrapper response = null;
				try {
					// The file can vanish between the exists() check and the read; that case lands
					// in the IOException branch. Bytes are decoded with the platform default
					// charset.
					String payload = SIM_INFO_PATH.toFile().exists() ?
						new String(Files.readAllBytes(SIM_INFO_PATH)) : NO_SIM_INFO_JSON;
					HttpEntity entity = MultipartEntityBuilder
							.create()
							.addPart("deviceinfo",
									new StringBody(payload, ContentType.APPLICATION_JSON))
							.setContentType(ContentType.MULTIPART_FORM_DATA).build();
					// Upload the device info
					HttpPut request = new HttpPut(new URI(urlString));
					request.setEntity(entity);
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),
						_resources.getString("GetDeviceInfoCommand.uploading-device-info")));
					response = getHttpClient().sendRequest(request);
				} catch (IOException e) {
					String aMsg = _resources.getString("GetDeviceInfoCommand.error_reading_device_info");
					_logger.error(aMsg, e);
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), aMsg));
					cloudGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, aMsg,
						statusDetailedMessage, startTime, System.currentTimeMillis()));
					return null;
				} catch (InterruptedException | URISyntaxException e) {
					String aMsg = _resources.getString("GetDeviceInfoCommand.error_sending_payload");
					_logger.error(aMsg, e);
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), aMsg));
					cloudGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, aMsg,
						statusDetailedMessage, startTime, System.currentTimeMillis()));
					return null;
				} catch (Exception e) {
					String aMsg = _resources.getString("GetDeviceInfoCommand.error_processing_command");
					_logger.error(aMsg, e);
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), aMsg));
					cloudGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, aMsg,
						statusDetailedMessage, startTime, System.currentTimeMillis()));
					return null;
				}
				// A null response is reported as a failure but is not logged.
				if (response == null) {
					String aMsg = _resources.getString("null.response");
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), aMsg));
					cloudGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, aMsg,
						statusDetailedMessage, startTime, System.currentTimeMillis()));
					return null;
				}
				// Only 200, 201, 202 and 204 count as success; any other code, including other 2xx
				// codes, fails the command.
				if (response.getStatusCode() != 200 && response.getStatusCode() != 201
					&& response.getStatusCode() != 202 && response.getStatusCode() != 204) {
					String aMsg = _resources.getString("GetDeviceInfoCommand.error_status",
						Integer.valueOf(response.getStatusCode()));
					_logger.error(aMsg);
					statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), aMsg));
					cloudGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, aMsg,
						statusDetailedMessage, startTime, System.currentTimeMillis()));
					return null;
				}
				String msg = _resources.getString("GetDeviceInfoCommand.device-info.success");
				if (_logger.isDebugEnabled()) {
					_logger.debug(msg);
				}
				// Inside the anonymous class, this.getClass() names the anonymous class, not
				// GetDeviceInfoCommand.
				statusDetailedMessage.append(GetDeviceInfoCommand.this.statusDetailsMsg(this.getClass().toString(), msg));
				cloudGateway.submitStatus(GetDeviceInfoCommand.this.createCommandStatus(commandId, TaskStatus.SUCCESS, msg,
					statusDetailedMessage, startTime, System.currentTimeMillis()));
				return null;
			}
		});
	}

	/**
	 * Gets injected with the IPredixCloudHttpClientFactory and creates the authenticated HTTP client.
	 *
	 * @param service
	 *            The IPredixCloudHttpClientFactory found in OSGi registry.
	 */
	@Reference(type = '?')
	public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
		// The factory is kept so that closeHttpClient can return the client to the same factory.
		// If creation throws, the old httpClient value is left unchanged.
		httpClientFactory = service;
		try {
			httpClient = httpClientFactory.createPredixCloudHttpClient();
		} catch (ConfigurationException e) {
			_logger.error("Error occurred in creating authenticated HTTP client", e);
		}
	}
	
	/**
	 * Unregisters the IPredixCloudHttpClientFactory and deletes the HTTP client.
	 *
	 * @param service
	 *            The IPredixCloudHttpClientFactory found in OSGi registry.
	 */
	public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
		// The argument is ignored; the stored factory is used for cleanup.
		closeHttpClient();
	}

	/**
	 * Closes the HTTP Client
	 */
	private void closeHttpClient() {
		// The factory reference is cleared only when a client exists. Delete and null the client
		// before dropping the factory, or the client can no longer be deleted.
		if (httpClient != null) {
			httpClientFactory.deleteHttpClient(httpClient);
			httpClient = null;
			httpClientFactory = null;
		}
	}

	/**
	 * @return The authenticated HTTP client obtained from the IPredixCloudHttpClientFactory service.
	 */
	protected IHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Creates the command status.
	 *
	 * @param commandId
	 *            the id of the command that was executed
	 * @param taskStatus
	 *            the status of the command execution (SUCCESS or FAILURE)
	 * @param statusMessage
	 *            the simple status message
	 * @param statusDetailedMessage
	 *            the detailed status message
	 * @param startTime
	 *            time the command started execution
	 * @param endTime
	 *            time the command ended execution
	 * @return The command status.
	 */
	private CommandStatus createCommandStatus(String commandId, TaskStatus taskStatus, String statusMessage,
			StringBuffer statusDetailedMessage, long startTime, long endTime) {
		CommandStatus.Builder commandStatusBuilder = CommandStatus.newBuilder();
		commandStatusBuilder.setTaskId(commandId);
		commandStatusBuilder.setStatus(taskStatus);
		commandStatusBuilder.setStatusMessage(statusMessage);
		commandStatusBuilder.setStatusDetailedMessage(statusDetailedMessage.toString());
		// Epoch milliseconds are converted to protobuf Timestamps.
		commandStatusBuilder.setStartTime(Timestamps.fromMillis(startTime));
		commandStatusBuilder.setEndTime(Timestamps.fromMillis(endTime));
		return commandStatusBuilder.build();
	}

	/**
	 * Generates a status message string for use by doCommand.
	 *
	 * @param className
	 *            the class name to be displayed in the status message which invoked the call
	 * @param detailedMsg
	 *            the message which described the status of the command execution
	 * @return A string combining the date, class name and details of the status of the command execution.
	 */
	private String statusDetailsMsg(String className, String detailedMsg) {
		// Each entry ends with a newline, so appended entries stack as separate lines in the
		// detailed message.
		return new Date().toString() + " | " + className + " | " + detailedMsg + "\n";
	}

}
