package com.ge.dspmicro.commandhandler.machine.api;

/**
 * Stand-in for the device runtime's machine command types.
 */
public enum MachineCommandType {
	GET_DEVICE_INFO
}
