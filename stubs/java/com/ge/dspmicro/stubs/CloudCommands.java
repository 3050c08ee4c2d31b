package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cloud side, which reads the device detail and sends machine commands: gogo
 * commands in the scope "device" that print what they get as JSON.
 */
@Component(provide = Object.class, properties = { "osgi.command.scope=device",
		"osgi.command.function=info|status|properties|software|alerts|machine|docker|getdeviceinfo" })
public class CloudCommands {

	private IDeviceDetail deviceDetail;
	private final List<IMachineComm> machineComms = new CopyOnWriteArrayList<>();

	@Reference
	public void setDeviceDetail(IDeviceDetail deviceDetail) {
		this.deviceDetail = deviceDetail;
	}

	public void unsetDeviceDetail(IDeviceDetail deviceDetail) {
		this.deviceDetail = null;
	}

	@Reference(type = '*')
	public void setMachineComm(IMachineComm machineComm) {
		machineComms.add(machineComm);
	}

	public void unsetMachineComm(IMachineComm machineComm) {
		machineComms.remove(machineComm);
	}

	public String info() {
		return json(deviceDetail.getDeviceInfo());
	}

	public String status() {
		return json(deviceDetail.getDeviceStatus());
	}

	public String properties() {
		return json(deviceDetail.getDeviceProperties());
	}

	public String software() {
		return json(deviceDetail.getSoftwareInfo());
	}

	public String alerts() {
		return json(deviceDetail.getEdgeAlerts());
	}

	public String machine() {
		return json(deviceDetail.getMachineInfo());
	}

	public String docker() {
		return json(deviceDetail.getDockerInfo());
	}

	/**
	 * Sends a GET_DEVICE_INFO command with a fresh id and the given URL, and prints each status
	 * submitted back, with its default values, so that SUCCESS shows.
	 */
	public void getdeviceinfo(String url) {
		EdgeCommand command = EdgeCommand.newBuilder().setId(UUID.randomUUID().toString()).setUrl(url).build();
		for (IMachineComm machineComm : machineComms) {
			if (machineComm.getMachineCommandType() == MachineCommandType.GET_DEVICE_INFO) {
				machineComm.doCommand(command,
						status -> System.out.println(json(status, JsonFormat.printer().includingDefaultValueFields())),
						new StringBuffer());
			}
		}
	}

	private static String json(MessageOrBuilder message) {
		return json(message, JsonFormat.printer());
	}

	private static String json(MessageOrBuilder message, JsonFormat.Printer printer) {
		try {
			return message == null ? "null" : printer.print(message);
		} catch (InvalidProtocolBufferException e) {
			throw new IllegalStateException(e);
		}
	}
}
