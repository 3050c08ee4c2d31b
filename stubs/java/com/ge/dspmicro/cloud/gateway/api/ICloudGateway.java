package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

/**
 * Stand-in for the device runtime's cloud gateway API: the side that machine commands report
 * their status to.
 */
public interface ICloudGateway {
	void submitStatus(CommandStatus status);
}
