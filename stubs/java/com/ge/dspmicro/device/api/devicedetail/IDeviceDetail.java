package com.ge.dspmicro.device.api.devicedetail;

import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceProperties;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.DockerInfo;
import com.ge.predixmachine.datamodel.gateway.EdgeAlertList;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;

/**
 * Stand-in for the device runtime's device-detail API: the getters that DeviceDetailService
 * provides.
 */
public interface IDeviceDetail {
	DeviceInfo getDeviceInfo();

	DeviceStatus getDeviceStatus();

	DeviceProperties getDeviceProperties();

	SoftwareInfoList getSoftwareInfo();

	EdgeAlertList getEdgeAlerts();

	MachineInfo getMachineInfo();

	DockerInfo getDockerInfo();
}
