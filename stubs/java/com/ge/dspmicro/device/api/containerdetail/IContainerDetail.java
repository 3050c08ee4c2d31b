package com.ge.dspmicro.device.api.containerdetail;

/**
 * Stand-in for the device runtime's container-detail API.
 */
public interface IContainerDetail {
	String getDockerVersion();

	String getContainerList();
}
