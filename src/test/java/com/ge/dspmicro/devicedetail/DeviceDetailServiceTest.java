/*
 * Checks DeviceDetailService on real files. Before each test, setUp points every DeviceDetailType
 * at its own folder under a JUnit temporary folder, through the properties that the mocked
 * ComponentContext returns. It also installs a security-utils callback that records each bind.
 * Each test then calls activate, drops JSON files into a folder and calls one getter. It checks
 * both the returned protobuf and the files left behind, since the service deletes, renames or
 * keeps each file according to how it was used. The machine and Docker tests instead feed mocked
 * OSGi bundles, SCR components and an IContainerDetail.
 */
package com.ge.dspmicro.devicedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.device.api.containerdetail.IContainerDetail;
import com.ge.dspmicro.devicedetail.DeviceDetailService.DeviceDetailType;
import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceProperties;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.DiskStatus;
import com.ge.predixmachine.datamodel.gateway.DockerInfo;
import com.ge.predixmachine.datamodel.gateway.EdgeAlert;
import com.ge.predixmachine.datamodel.gateway.MachineBundle;
import com.ge.predixmachine.datamodel.gateway.MachineBundleState;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.MachineServiceComponent;
import com.ge.predixmachine.datamodel.gateway.MachineServiceComponentState;
import com.ge.predixmachine.datamodel.gateway.SimInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.felix.scr.ScrService;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

/**
 * Drives DeviceDetailService as SCR does: setSecurityUtils, then activate with the five folders
 * under a temporary folder.
 */
public class DeviceDetailServiceTest {

	/**
	 * The rule gives each test a fresh root and deletes it afterwards, so files left by one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit 4 creates a new test object for each test method, so every test gets its own service
	 * and its own mocks.
	 */
	private final DeviceDetailService service = new DeviceDetailService();
	private final BundleContext bundleContext = mock(BundleContext.class);
	private final ComponentContext context = mock(ComponentContext.class);
	/**
	 * Each entry is "pid location" as passed to bindConfigurationToBundle during activate; the
	 * configuration test expects exactly one entry.
	 */
	private final List<String> bound = new ArrayList<>();
	/**
	 * context.getProperties() returns this same Hashtable, so edits made before activate,
	 * including clear(), are what activate reads.
	 */
	private final Hashtable<String, Object> properties = new Hashtable<>();

	@Before
	public void setUp() throws Exception {
		Bundle bundle = mock(Bundle.class);
		// This location reaches the bound list as "com.ge.dspmicro.devicedetail
		// file:devicedetail.jar".
		when(bundle.getLocation()).thenReturn("file:devicedetail.jar");
		when(bundleContext.getBundle()).thenReturn(bundle);
		when(context.getBundleContext()).thenReturn(bundleContext);
		when(context.getProperties()).thenReturn(properties);
		// Each type gets a folder named after its enum constant, for example <root>/DEVICE_INFO.
		// No two types share a folder, which matters because the last test shows a shared folder
		// is refused.
		for (DeviceDetailType type : DeviceDetailType.values()) {
			properties.put(type.propertyKey, folder(type).getPath());
		}
		// ISecurityUtils has a single method, so a lambda implements it. It has to be set before
		// activate, which calls it.
		service.setSecurityUtils((pid, location) -> bound.add(pid + " " + location));
	}

	/**
	 * mkdirs does nothing harmful when the folder already exists, so the helpers can call this on
	 * every use.
	 */
	private File folder(DeviceDetailType type) {
		File folder = new File(tmp.getRoot(), type.name());
		folder.mkdirs();
		return folder;
	}

	/**
	 * Writing replaces any file of the same name; the JSON here is ASCII, so the default charset
	 * of getBytes does not matter.
	 */
	private File write(DeviceDetailType type, String name, String json) throws IOException {
		return Files.write(new File(folder(type), name).toPath(), json.getBytes()).toFile();
	}

	/**
	 * File.list gives no fixed order, so the names are sorted by natural String order (sort(null))
	 * to keep the assertions stable.
	 */
	private List<String> names(DeviceDetailType type) {
		List<String> names = new ArrayList<>(Arrays.asList(folder(type).list()));
		names.sort(null);
		return names;
	}

	/**
	 * Two valid files, including b.JSON with an upper-case suffix, are merged into one simInfo
	 * list with iccids 1 and 2. The truncated c.json is renamed instead of deleted, and the good
	 * files are removed. A second call therefore finds nothing to read.
	 */
	@Test
	public void deviceInfoMergesTheFilesDeletesThemAndRenamesABadOne() throws Exception {
		// The files are written after activate; the getter reads the folder when it is called.
		service.activate(context);
		write(DeviceDetailType.DEVICE_INFO, "a.json", "{\"simInfo\":[{\"iccid\":\"1\"}]}");
		write(DeviceDetailType.DEVICE_INFO, "b.JSON", "{\"simInfo\":[{\"iccid\":\"2\",\"imsi\":\"3\"}]}");
		write(DeviceDetailType.DEVICE_INFO, "c.json", "{\"simInfo\": [");

		DeviceInfo info = service.getDeviceInfo();

		assertEquals(new HashSet<>(Arrays.asList("1", "2")),
				info.getSimInfoList().stream().map(SimInfo::getIccid).collect(Collectors.toSet()));
		List<String> left = names(DeviceDetailType.DEVICE_INFO);
		assertEquals(1, left.size());
		// "c.json.bad." is 11 characters long, so substring(11) below takes exactly the 12-digit
		// yyyyMMddHHmm stamp.
		assertTrue(left.get(0), left.get(0).matches("c\\.json\\.bad\\.\\d{12}"));
		// The stamp is the time of the rename, on the 24-hour clock.
		long stamp = new SimpleDateFormat("yyyyMMddHHmm").parse(left.get(0).substring(11)).getTime();
		// The stamp is cut to the minute, which can lose up to 60 s. The 120 s window covers that
		// loss plus the test's own running time.
		assertTrue(left.get(0), Math.abs(System.currentTimeMillis() - stamp) < 120000);
		// The only file left is the renamed one, which no longer ends in .json, so the test
		// expects null.
		assertNull(service.getDeviceInfo());
	}

	/**
	 * These readings come from the host running the test, so the assertions check ranges and
	 * shapes rather than exact values.
	 */
	@Test
	public void deviceStatusMergesAFileOnTheLiveReadings() throws Exception {
		new File(DeviceDetailConstants.PREDIX_MACHINE_DATA_ROOT).mkdirs();
		service.activate(context);
		write(DeviceDetailType.DEVICE_STATUS, "s.json",
				"{\"bootTime\":\"2020-01-01T00:00:00Z\",\"diskStatus\":[{\"name\":\"extra\",\"totalBytes\":\"10\"}]}");

		DeviceStatus status = service.getDeviceStatus();

		// Three load averages are expected.
		assertEquals(3, status.getCpuStatus().getCpuLoadAverageCount());
		double cpu = status.getCpuStatus().getCpuPercentUser() + status.getCpuStatus().getCpuPercentSystem()
				+ status.getCpuStatus().getCpuPercentIdle();
		// User, system and idle should add up to about 100. Rounding and separate sampling are
		// allowed for: any sum above 95 and up to 100.1 passes.
		assertTrue("cpu " + cpu, cpu > 95 && cpu <= 100.1);
		assertTrue(status.getMemoryStatus().getTotalBytes() >= status.getMemoryStatus().getFreeBytes());
		assertTrue(status.getMemoryStatus().getFreeBytes() > 0);
		List<DiskStatus> disks = status.getDiskStatusList();
		// At least one disk read from the host must be flagged as a machine disk with a positive
		// size.
		assertTrue(disks.stream().anyMatch(disk -> disk.getMachineDisk() && disk.getTotalBytes() > 0));
		// The disk taken from the file is expected after the host's disks, so it is the last
		// entry.
		assertEquals("extra", disks.get(disks.size() - 1).getName());
		// 1577836800 is 2020-01-01T00:00:00Z in seconds since the epoch.
		assertEquals(1577836800, status.getBootTime().getSeconds());
		assertTrue(status.getNetworkInfoList().stream().anyMatch(net -> net.getIpv4AddressesList().contains("127.0.0.1/8")));
		// The status file is deleted once it has been merged.
		assertEquals(0, names(DeviceDetailType.DEVICE_STATUS).size());
	}

	/**
	 * Both files are valid but only one is used, and which one depends on the listing order. The
	 * test therefore reads the model that was taken and expects the other file to be renamed with
	 * ".extra." and a 12-digit stamp.
	 */
	@Test
	public void devicePropertiesTakeTheFirstValidFileAndMarkTheOthersExtra() throws Exception {
		service.activate(context);
		write(DeviceDetailType.DEVICE_PROPERTIES, "p1.json", "{\"properties\":{\"model\":\"X1\"}}");
		write(DeviceDetailType.DEVICE_PROPERTIES, "p2.json", "{\"properties\":{\"model\":\"X2\"}}");

		DeviceProperties deviceProperties = service.getDeviceProperties();

		String taken = deviceProperties.getPropertiesMap().get("model");
		List<String> left = names(DeviceDetailType.DEVICE_PROPERTIES);
		assertEquals(1, left.size());
		String other = taken.equals("X1") ? "p2" : "p1";
		assertTrue(left.get(0), left.get(0).matches(other + "\\.json\\.extra\\.\\d{12}"));
	}

	/**
	 * The two empty files are created first only so that listFiles can show the order in which the
	 * service will meet them. Both are then rewritten under the same names. The first gets a
	 * softwareInfo of the wrong type, a number instead of a list; the second gets a valid list.
	 */
	@Test
	public void softwareInfoSkipsABadFileAndTakesTheGoodOneAfterIt() throws Exception {
		service.activate(context);
		write(DeviceDetailType.SOFTWARE_INFO, "x.json", "");
		write(DeviceDetailType.SOFTWARE_INFO, "y.json", "");
		// The service lists the folder in this same order.
		File[] listed = folder(DeviceDetailType.SOFTWARE_INFO).listFiles();
		write(DeviceDetailType.SOFTWARE_INFO, listed[0].getName(), "{\"softwareInfo\": 1}");
		write(DeviceDetailType.SOFTWARE_INFO, listed[1].getName(), "{\"softwareInfo\":[{\"name\":\"fw\",\"version\":\"2\"}]}");

		SoftwareInfoList software = service.getSoftwareInfo();

		assertEquals("fw", software.getSoftwareInfo(0).getName());
		// Cutting the last 13 characters removes "." plus the 12-digit stamp. That leaves "<first
		// name>.bad", and it shows that the good file was deleted.
		assertEquals(Arrays.asList(listed[0].getName() + ".bad"), names(DeviceDetailType.SOFTWARE_INFO).stream()
				.map(name -> name.substring(0, name.length() - 13)).collect(Collectors.toList()));

		write(DeviceDetailType.SOFTWARE_INFO, "z.json", "not json");
		// With only an unreadable file in the folder, this getter is expected to return the
		// default instance, whereas getDeviceInfo returned null in the first test.
		assertEquals(SoftwareInfoList.getDefaultInstance(), service.getSoftwareInfo());
	}

	/**
	 * A file may hold either one alert object or a list under edgeAlert, and both kinds are
	 * collected: 1 + 2 = 3 alerts. A file with neither shape is renamed with ".bad.".
	 */
	@Test
	public void edgeAlertsCollectSingleAlertAndListFiles() throws Exception {
		service.activate(context);
		write(DeviceDetailType.EDGE_ALERTS, "one.json", "{\"severity\":\"HIGH\",\"message\":\"disk full\"}");
		write(DeviceDetailType.EDGE_ALERTS, "list.json",
				"{\"edgeAlert\":[{\"severity\":\"LOW\",\"message\":\"a\"},{\"message\":\"b\"}]}");
		write(DeviceDetailType.EDGE_ALERTS, "bad.json", "{\"nothing\":1}");

		List<EdgeAlert> alerts = service.getEdgeAlerts().getEdgeAlertList();

		assertEquals(new HashSet<>(Arrays.asList("disk full", "a", "b")),
				alerts.stream().map(EdgeAlert::getMessage).collect(Collectors.toSet()));
		assertEquals(3, alerts.size());
		List<String> left = names(DeviceDetailType.EDGE_ALERTS);
		assertEquals(1, left.size());
		assertTrue(left.get(0).startsWith("bad.json.bad."));
	}

	/**
	 * The mapping expected here has three parts. Bundle states map one to one. The SCR state
	 * REGISTERED becomes STATE_UNSATISFIED. Provided services appear in Arrays.toString form "[s1,
	 * s2]" and stay unset when getServices gives null. After deactivate, no bundles or services
	 * are listed, but the OS information is unchanged.
	 */
	@Test
	public void machineInfoListsBundlesAndComponentsUntilDeactivated() throws Exception {
		Bundle active = bundle("a", Bundle.ACTIVE);
		Bundle resolved = bundle("b", Bundle.RESOLVED);
		when(bundleContext.getBundles()).thenReturn(new Bundle[] { active, resolved });
		ServiceReference<?> reference = mock(ServiceReference.class);
		ScrService scr = mock(ScrService.class);
		// doReturn avoids the generic type check that when(...).thenReturn(...) would put on the
		// wildcard ServiceReference return type.
		doReturn(reference).when(bundleContext).getServiceReference(ScrService.class.getName());
		doReturn(scr).when(bundleContext).getService(reference);
		org.apache.felix.scr.Component comp1 = component("c1", org.apache.felix.scr.Component.STATE_ACTIVE, "s1", "s2");
		org.apache.felix.scr.Component comp2 = component("c2", org.apache.felix.scr.Component.STATE_REGISTERED);
		org.apache.felix.scr.Component comp3 = component("c3", org.apache.felix.scr.Component.STATE_DISABLED);
		when(scr.getComponents()).thenReturn(new org.apache.felix.scr.Component[] { comp1, comp2, comp3 });
		service.activate(context);

		MachineInfo info = service.getMachineInfo();

		assertEquals(System.getProperty("os.name"), info.getOsInfo().getOsName());
		assertEquals(System.getProperty("os.arch"), info.getOsInfo().getOsArch());
		assertEquals(System.getProperty("java.version"), info.getJavaVersion());
		assertEquals(Arrays.asList(MachineBundle.newBuilder().setName("a").setVersion("1.2.3")
				.setState(MachineBundleState.ACTIVE).build(), MachineBundle.newBuilder().setName("b")
				.setVersion("1.2.3").setState(MachineBundleState.RESOLVED).build()), info.getBundleList());
		assertEquals(Arrays.asList(
				MachineServiceComponent.newBuilder().setName("c1").setState(MachineServiceComponentState.STATE_ACTIVE)
						.setProvidedServices("[s1, s2]").build(),
				MachineServiceComponent.newBuilder().setName("c2")
						.setState(MachineServiceComponentState.STATE_UNSATISFIED).build(),
				MachineServiceComponent.newBuilder().setName("c3")
						.setState(MachineServiceComponentState.STATE_DISABLED).build()),
				info.getServiceList());

		service.deactivate(context);
		MachineInfo after = service.getMachineInfo();
		assertEquals(0, after.getBundleCount() + after.getServiceCount());
		assertEquals(info.getOsInfo(), after.getOsInfo());
	}

	/**
	 * Every mocked bundle reports version 1.2.3, which the expected MachineBundle values repeat as
	 * "1.2.3".
	 */
	private static Bundle bundle(String name, int state) {
		Bundle bundle = mock(Bundle.class);
		when(bundle.getSymbolicName()).thenReturn(name);
		when(bundle.getVersion()).thenReturn(new Version(1, 2, 3));
		when(bundle.getState()).thenReturn(state);
		return bundle;
	}

	private static org.apache.felix.scr.Component component(String name, int state, String... services) {
		org.apache.felix.scr.Component component = mock(org.apache.felix.scr.Component.class);
		when(component.getName()).thenReturn(name);
		when(component.getState()).thenReturn(state);
		// A component given no service names reports null here rather than an empty array.
		when(component.getServices()).thenReturn(services.length == 0 ? null : services);
		return component;
	}

	/**
	 * Docker details come from the IContainerDetail bound at the time of the call. Once it is
	 * unbound, the default instance is expected.
	 */
	@Test
	public void dockerInfoComesFromTheContainerDetailWhileOneIsBound() throws Exception {
		service.activate(context);
		IContainerDetail containerDetail = mock(IContainerDetail.class);
		when(containerDetail.getDockerVersion()).thenReturn("24.0.7");
		when(containerDetail.getContainerList()).thenReturn("web,db");
		service.setContainerDetail(containerDetail);

		assertEquals(DockerInfo.newBuilder().setDockerVersion("24.0.7").setDockerContainerList("web,db").build(),
				service.getDockerInfo());

		service.unsetContainerDetail(containerDetail);
		assertEquals(DockerInfo.getDefaultInstance(), service.getDockerInfo());
	}

	/**
	 * With empty properties, each type falls back to its defaultWatchFolder under the machine data
	 * root, and activate binds the PID to the bundle location exactly once. When DEVICE_INFO and
	 * EDGE_ALERTS are then given the same folder, activate is expected to throw
	 * ConfigurationException naming the EDGE_ALERTS key.
	 */
	@Test
	public void configurationDefaultsEmptyFoldersAndRefusesAFolderSetTwice() throws Exception {
		properties.clear();
		service.activate(context);
		assertEquals(Arrays.asList("com.ge.dspmicro.devicedetail file:devicedetail.jar"), bound);
		File defaultFolder = DeviceDetailType.DEVICE_INFO.defaultWatchFolder;
		assertEquals(new File(DeviceDetailConstants.PREDIX_MACHINE_DATA_ROOT, "appdata/devicedetail/deviceinfo"),
				defaultFolder);
		defaultFolder.mkdirs();
		// This file goes into the real default folder under the data root, not into the temporary
		// folder.
		Files.write(new File(defaultFolder, "d.json").toPath(), "{\"simInfo\":[{\"iccid\":\"9\"}]}".getBytes());
		assertEquals("9", service.getDeviceInfo().getSimInfo(0).getIccid());

		properties.put(DeviceDetailType.DEVICE_INFO.propertyKey, tmp.getRoot().getPath());
		properties.put(DeviceDetailType.EDGE_ALERTS.propertyKey, tmp.getRoot().getPath());
		// A second service is used because the first one is already active; its security callback
		// ignores binds.
		DeviceDetailService clash = new DeviceDetailService();
		clash.setSecurityUtils((pid, location) -> { });
		try {
			clash.activate(context);
			fail("the same folder for two types was accepted");
		} catch (ConfigurationException e) {
			assertEquals(DeviceDetailType.EDGE_ALERTS.propertyKey, e.getProperty());
		}
	}
}
