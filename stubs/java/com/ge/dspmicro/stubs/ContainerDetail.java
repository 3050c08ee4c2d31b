package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.device.api.containerdetail.IContainerDetail;

/**
 * Stand-in for the device runtime's container detail. No Docker engine runs here: the values come
 * from the system properties docker.version and docker.containers, "" when unset.
 */
@Component
public class ContainerDetail implements IContainerDetail {

	@Override
	public String getDockerVersion() {
		return System.getProperty("docker.version", "");
	}

	@Override
	public String getContainerList() {
		return System.getProperty("docker.containers", "");
	}
}
