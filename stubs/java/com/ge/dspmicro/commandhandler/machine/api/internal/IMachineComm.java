package com.ge.dspmicro.commandhandler.machine.api.internal;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * Stand-in for the device runtime's machine command handler API.
 */
public interface IMachineComm {
	MachineCommandType getMachineCommandType();

	void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage);
}
