package com.ge.dspmicro.devicedetail;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.containerdetail.IContainerDetail;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.dspmicro.devicedetail.sysinfo.SystemInfo;
import com.ge.dspmicro.devicedetail.sysinfo.SystemInfoFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.predixmachine.datamodel.gateway.CpuStatus;
import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceProperties;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.DiskStatus;
import com.ge.predixmachine.datamodel.gateway.DockerInfo;
import com.ge.predixmachine.datamodel.gateway.EdgeAlert;
import com.ge.predixmachine.datamodel.gateway.EdgeAlertList;
import com.ge.predixmachine.datamodel.gateway.MachineBundle;
import com.ge.predixmachine.datamodel.gateway.MachineBundleState;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.MachineServiceComponent;
import com.ge.predixmachine.datamodel.gateway.MachineServiceComponentState;
import com.ge.predixmachine.datamodel.gateway.MemoryStatus;
import com.ge.predixmachine.datamodel.gateway.NetworkInfo;
import com.ge.predixmachine.datamodel.gateway.OsInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.JsonFormat;
import com.prosyst.security.domain.ExpirationReader;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.ScrService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service implements IDeviceDetail interface and provides the device
 * information including a DeviceInfo object, a DeviceStatus object, a
 * DeviceProperties object, a SoftwareInfo object, and an EdgeAlerts object.
 * The device information is collected and stored in JSON format in each
 * designated folder.
 */
@Component(provide = IDeviceDetail.class, name = DeviceDetailService.SERVICE_PID, designate = DeviceDetailService.Configuration.class, configurationPolicy = ConfigurationPolicy.optional)
public class DeviceDetailService extends DeviceDetailConstants implements IDeviceDetail {

    private static Logger _logger = LoggerFactory.getLogger(DeviceDetailService.class);
    private static DeviceDetailResources _resources = DeviceDetailResources.getInstance();
    protected static final String SERVICE_PID = "com.ge.dspmicro.devicedetail";

    private static final String FILE_EXTENSION_JSON = ".json";
    private static final String FILE_EXTENSION_BAD = ".bad";
    private static final String FILE_EXTENSION_EXTRA = ".extra";

    private static final String MACHINE_VERSION = System.getProperty("predix.version");
    private static final String PROSYST_VERSION = System.getProperty("mbs.product.version");
    private static final String JAVA_VERSION = System.getProperty("java.version");
    private static final String JAVA_VENDOR = System.getProperty("java.vm.specification.vendor");

    /**
     * predix.data.dir wins when set; otherwise the working directory is the data root. Like the
     * other system properties here, it is read once when the class loads, so later changes are not
     * seen.
     */
    private static final String DATA_ROOT_FOLDER = System.getProperty("predix.data.dir")==null? System.getProperty("user.dir"):System.getProperty("predix.data.dir");
    /**
     * For example, a data root of "/data" gives "/data/security/prosyst/" where the separator is
     * '/'.
     */
    private static final String DEFAULT_KEY_FOLDER = DATA_ROOT_FOLDER + File.separatorChar + "security" + File.separatorChar+ "prosyst" + File.separatorChar;
    private static final String PROSYST_KEY_FILE = "domain.crp";

    private static final String OS_NAME = System.getProperty("os.name");
    private static final String OS_VERSION = System.getProperty("os.version");
    private static final String OS_ARCH = System.getProperty("os.arch");

    private ISecurityUtils securityUtils;
    private IContainerDetail containerDetail;

    private ComponentContext componentContext;
    private ArrayList<File> folderPath = new ArrayList<File>();

    /**
     * This enum must be consistent with the definition of the metadata in the
     * Configuration.
     */
    public enum DeviceDetailType {
        DEVICE_INFO("deviceinfo", PROPKEY_DEVICE_INFO_PATH, DeviceInfo.class),
        DEVICE_STATUS("devicestatus", PROPKEY_DEVICE_STATUS_PATH, DeviceStatus.class),
        DEVICE_PROPERTIES("deviceproperties", PROPKEY_DEVICE_PROPERTIES_PATH, DeviceProperties.class),
        SOFTWARE_INFO("softwareinfo", PROPKEY_SOFTWARE_INFO_PATH, SoftwareInfoList.class),
        EDGE_ALERTS("edgealerts", PROPKEY_EDGE_ALERTS_PATH, EdgeAlertList.class);

        public File defaultWatchFolder;
        public String propertyKey;
        public Class<?> objectType;

        private DeviceDetailType(String subfolderName, String propertyKey, Class<?> objectType) {
            // The default folder is a subfolder of DEVICE_DETAIL_FOLDER named by the first
            // argument, for example "edgealerts" for EDGE_ALERTS. Each constant's ordinal also
            // indexes folderPath.
            this.defaultWatchFolder = DEVICE_DETAIL_FOLDER.toPath().resolve(subfolderName).toFile();
            this.propertyKey = propertyKey;
            this.objectType = objectType;
        }
    }

    /**
     * Activation resolves all five folders before any read can use them. setFolderPath must be
     * called in DeviceDetailType declaration order, because each call inserts at the type's
     * ordinal into a list that starts empty.
     */
    @Activate
    public void activate(ComponentContext ctx) throws ConfigurationException {
        componentContext = ctx;
        // The configuration is bound to this bundle's location before the properties are read and
        // validated.
        securityUtils.bindConfigurationToBundle(DeviceDetailService.SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());
        /* This call will validate the configuration values. */
        Configuration config = (Configuration) MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);

        /* Get and verify each configured folder path. */
        setFolderPath(DeviceDetailType.DEVICE_INFO, config.deviceInfoPath());
        setFolderPath(DeviceDetailType.DEVICE_STATUS, config.deviceStatusPath());
        setFolderPath(DeviceDetailType.DEVICE_PROPERTIES, config.devicePropertiesPath());
        setFolderPath(DeviceDetailType.SOFTWARE_INFO, config.softwareInfoPath());
        setFolderPath(DeviceDetailType.EDGE_ALERTS, config.edgeAlertsPath());

        if (_logger.isDebugEnabled()) {
            _logger.debug("Device Detail picks up JSON files from the following locations:" +
            // @formatter:off
                    "\n\tDeviceInfo: " + folderPath.get(DeviceDetailType.DEVICE_INFO.ordinal()) +
                    "\n\tDeviceStatus: " + folderPath.get(DeviceDetailType.DEVICE_STATUS.ordinal()) +
                    "\n\tDeviceProperties: " + folderPath.get(DeviceDetailType.DEVICE_PROPERTIES.ordinal()) +
                    "\n\tSoftwareInfo: " + folderPath.get(DeviceDetailType.SOFTWARE_INFO.ordinal()) +
                    "\n\tEdgeAlerts: " + folderPath.get(DeviceDetailType.EDGE_ALERTS.ordinal()));
            // @formatter:on
        }
    }

    /**
     * This method sets the specified folder path for the specified device
     * detail type.
     *
     * @param type
     *            the type of the device detail.
     * @param folderPathStr
     *            the path of the folder to be used for the specified device
     *            detail type.
     * @throws ConfigurationException
     *             if the specified folder is already configured for another
     *             device detail type.
     */
    private void setFolderPath(DeviceDetailType type, String folderPathStr) throws ConfigurationException {
        // An empty configured path selects the type's default subfolder; any other value is used
        // as given, and a relative path resolves against the working directory.
        File folder = folderPathStr.isEmpty() ? type.defaultWatchFolder : new File(folderPathStr);

        // Only folders of types set earlier in the order are in the list, so a clash is reported
        // against the later type's property key.
        if (folderPath.contains(folder)) {
            String msg = _resources.getString("DeviceDetailService.folder_repeated", folder, type.propertyKey);
            _logger.error(msg);
            throw new ConfigurationException(type.propertyKey, msg);
        }

        // The index is the type's ordinal, so the list must be empty before the first call and
        // filled in declaration order. A new DeviceDetailType constant needs its own setFolderPath
        // call in activate at the matching position, or later lookups by ordinal return another
        // type's folder.
        folderPath.add(type.ordinal(), folder);
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // With the context cleared, getMachineInfo stops listing bundles and services.
        componentContext = null;
    }

    /**
     * This method reads the JSON files containing the device information in a
     * folder as configured by the com.ge.dspmicro.devicedetail.deviceInfoPath,
     * and return a DeviceInfo object with the merged content from the files.
     *
     * @return a DeviceInfo object; null if no file was found or an error
     *         occurred while trying to collect the device information.
     */
    @SuppressWarnings("unchecked")
    public DeviceInfo getDeviceInfo() {

        try {
            // doPrivileged runs the file access with this bundle's permissions rather than those
            // of the calling code.
            return AccessController.doPrivileged(new PrivilegedExceptionAction<DeviceInfo>() {
                @Override
                public DeviceInfo run() {
                    File[] files = getJsonFiles(DeviceDetailType.DEVICE_INFO);
                    if (files == null) {
                        return null;
                    }

                    // Every file that merges is deleted, so the data is consumed: a second call
                    // returns null until new JSON files arrive.
                    return (DeviceInfo) jsonToProto(files, DeviceInfo.newBuilder());
                }
            });
        } catch (PrivilegedActionException e) {
            _logger.error(_resources.getString("DeviceDetailService.error_getting_device_info"), e);
            return null;
        }
    }

    /**
     * This method reads the JSON files containing the device status in a folder
     * as configured by the com.ge.dspmicro.devicedetail.deviceStatusPath, and
     * return a DeviceStatus object with the merged content from the files.
     *
     * @return a DeviceStatus object that was constructed from the dynamically
     *         collected information and the content of the JSON files.
     */
    @SuppressWarnings("unchecked")
    public DeviceStatus getDeviceStatus() {
        // The builder is created outside the action so the catch block can still return whatever
        // was gathered before the failure.
        DeviceStatus.Builder builder = DeviceStatus.newBuilder();

        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<DeviceStatus>() {
                @Override
                public DeviceStatus run() {
                    SystemInfo systemInfo = SystemInfoFactory.getSystemInfo();
                    if (systemInfo != null) {
                        /* Fill the device status fields with the dynamically collected information */
                        CpuStatus cpuStatus = systemInfo.getCpuStatus();
                        if (cpuStatus != null) {
                            builder.setCpuStatus(cpuStatus);
                        }

                        MemoryStatus memoryStatus = systemInfo.getMemoryStatus();
                        if (memoryStatus != null) {
                            builder.setMemoryStatus(memoryStatus);
                        }

                        List<DiskStatus> diskStatus = systemInfo.getDiskStatus();
                        if (diskStatus != null && !diskStatus.isEmpty()) {
                            builder.addAllDiskStatus(diskStatus);
                        }

                        Timestamp bootTime = systemInfo.getSystemBootTime();
                        if (bootTime != null) {
                            builder.setBootTime(bootTime);
                        }

                        List<NetworkInfo> networkInfo = systemInfo.getNetworkInfo();
                        if (networkInfo != null && !networkInfo.isEmpty()) {
                            builder.addAllNetworkInfo(networkInfo);
                        }
                    }

                    /* Merge the contents from the JSON static files. */
                    File[] files = getJsonFiles(DeviceDetailType.DEVICE_STATUS);
                    // JSON is merged after the collected values. Singular fields from the files
                    // replace the collected ones, and repeated fields such as disk status are
                    // appended after them.
                    if (files != null) {
                        return (DeviceStatus) jsonToProto(files, builder);
                    }

                    // Without files the result holds only collected values, and with neither it is
                    // an empty DeviceStatus; this method never returns null.
                    return builder.build();
                }
            });
        } catch (PrivilegedActionException e) {
            _logger.error(_resources.getString("DeviceDetailService.error_getting_device_status"), e);
            return builder.build();
        }
    }

    /**
     * This method reads the single JSON file containing the software
     * information in the folder as configured by the
     * com.ge.dspmicro.devicedetail.softwareInfoPath, and return a
     * SoftwareInfoList object.
     *
     * @return a SoftwareInfoList object that was constructed from the content
     *         of the JSON file; null if no file was found or an error occurred
     *         while trying to collect the software information.
     */
    public SoftwareInfoList getSoftwareInfo() {

        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<SoftwareInfoList>() {
                @Override
                public SoftwareInfoList run() {

                    File[] files = getJsonFiles(DeviceDetailType.SOFTWARE_INFO);
                    if (files == null) {
                        return null;
                    }

                    // Which file counts as first depends on the listing order, which is not
                    // specified.
                    if (files.length > 1) {
                        _logger.warn("DeviceDetailService.softwareInfo.multiple_file_found");
                    }

                    boolean validFileFound = false;
                    SoftwareInfoList.Builder builder = SoftwareInfoList.newBuilder();
                    for (File file : files) {
                        // Once one file has parsed, the rest get an .extra suffix so they no
                        // longer end in .json and are not read again.
                        if (validFileFound) {
                            // Extra file found; rename it for further analysis
                            renameFile(file, FILE_EXTENSION_EXTRA);
                        } else {
                            try (FileReader reader = new FileReader(file)) {
                                JsonFormat.parser().merge(reader, builder);
                                validFileFound = true;
                                deleteFile(file);
                            } catch (Exception e) {
                                _logger.error(_resources.getString("DeviceDetailService.error_reading_file", file), e);
                                // A file that fails to parse is renamed .bad and the next file is
                                // tried. If none parse, an empty list is returned rather than
                                // null.
                                renameFile(file, FILE_EXTENSION_BAD);
                            }
                        }
                    }

                    SoftwareInfoList softwareInfoList = builder.build();
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("SoftwareInfoList: \n" + softwareInfoList.toString());
                    }

                    return softwareInfoList;
                }
            });

        } catch (PrivilegedActionException e) {
            _logger.error(_resources.getString("DeviceDetailService.error_getting_software_info"), e);
            return null;
        }
    }

    /**
     * This method collect the information of the specified machine information.
     *
     * @return a machine information object.
     */
    public MachineInfo getMachineInfo() {
        // The builder is created outside the action so the catch block returns whatever was filled
        // before the failure.
        MachineInfo.Builder machineInfoBuilder = MachineInfo.newBuilder();

        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<MachineInfo>() {
                @Override
                public MachineInfo run() {
                    buildMachineInfo(machineInfoBuilder);
                    return machineInfoBuilder.build();
                }
            });
        } catch (PrivilegedActionException ee) {
            _logger.error(_resources.getString("DeviceDetailService.error_getting_machine_info"), ee);
            return machineInfoBuilder.build();
        }
    }

    /**
     * This method reads the single JSON file containing the device properties
     * in the folder as configured by the
     * com.ge.dspmicro.devicedetail.devicePropertiesPath, and return a
     * DeviceProperties object.
     *
     * @return a DeviceProperties object that was constructed from the content
     *         of the JSON file; null if no file was found or an error occurred
     *         while trying to collect the device properties.
     */
    public DeviceProperties getDeviceProperties() {

        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<DeviceProperties>() {
                @Override
                public DeviceProperties run() {

                    File[] files = getJsonFiles(DeviceDetailType.DEVICE_PROPERTIES);
                    if (files == null) {
                        return null;
                    }

                    if (files.length > 1) {
                        // When there are more configuration files in one folder
                        // then only pick up the first valid one.
                        _logger.warn("DeviceDetailService.deviceProperties.multiple_file_found");
                    }

                    boolean validFileFound = false;
                    DeviceProperties.Builder builder = DeviceProperties.newBuilder();
                    for (File file : files) {
                        // Once one file has parsed, the rest get an .extra suffix so they no
                        // longer end in .json and are not read again.
                        if (validFileFound) {
                            // Extra file found; rename it for further analysis
                            renameFile(file, FILE_EXTENSION_EXTRA);
                        } else {
                            try (FileReader reader = new FileReader(file)) {
                                JsonFormat.parser().merge(reader, builder);
                                validFileFound = true;
                                deleteFile(file);
                            } catch (Exception e) {
                                _logger.error(_resources.getString("DeviceDetailService.error_reading_file", file), e);
                                // A file that fails to parse is renamed .bad and the next file is
                                // tried. If none parse, empty properties are returned rather than
                                // null.
                                renameFile(file, FILE_EXTENSION_BAD);
                            }
                        }
                    }

                    DeviceProperties deviceProps = builder.build();
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("DeviceProperties: \n" + deviceProps.toString());
                    }

                    return deviceProps;
                }
            });

        } catch (PrivilegedActionException e) {
            _logger.error(_resources.getString("DeviceDetailService.error_getting_device_properties"), e);
            return null;
        }
    }

    /**
     * This method reads the JSON files containing the edge alerts in a folder
     * as configured by the com.ge.dspmicro.devicedetail.edgeAlertsPath, and
     * return a EdgeAlerts object.
     * <p>
     * The logic to read the edge alerts from a set of JSON files is different
     * from the logic used to fill the contents to the other device detail
     * fields. This is because the number of the files holding the edge alerts
     * can be variant. One strategy is to allow the user putting one file with
     * multiple EdgeAlert objects or putting multiple files with one EdgeAlert
     * in each file. The current implementation collects the edge alerts by
     * checking a single EdgeAlert. If the file parsing fails, then it then
     * checks the combined EdgeAlerts. If this doesn't work, then flag an error
     * on the file and move to the next file.
     * </p>
     *
     * @return an EdgeAlerts object that holds a list of EdgeAlert objects
     *         constructed from all the JSON files in the folder; null if no
     *         file was found or an error occurred while trying to collect the
     *         edge alerts.
     */
    public EdgeAlertList getEdgeAlerts() {

        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<EdgeAlertList>() {
                @Override
                public EdgeAlertList run() {

                    File[] files = getJsonFiles(DeviceDetailType.EDGE_ALERTS);
                    if (files == null) {
                        return null;
                    }

                    EdgeAlertList.Builder allAlertsBuilder = EdgeAlertList.newBuilder();
                    for (File file : files) {
                        // A fresh builder for each file keeps one file's fields from leaking into
                        // the next alert.
                        EdgeAlert.Builder builder = EdgeAlert.newBuilder();
                        try (FileReader reader = new FileReader(file)) {
                            JsonFormat.parser().merge(reader, builder);
                            deleteFile(file);
                            allAlertsBuilder.addEdgeAlert(builder.build());
                        } catch (InvalidProtocolBufferException protoException) {
                            // The file may include multiple edge alerts.
                            // Try to merge a EdgeAlertList object and add to the list.
                            EdgeAlertList.Builder listBuilder = EdgeAlertList.newBuilder();
                            // A new reader is needed because the first one was consumed by the
                            // failed single-alert parse.
                            try (FileReader reader = new FileReader(file)) {
                                JsonFormat.parser().merge(reader, listBuilder);
                                deleteFile(file);
                                // mergeFrom appends this file's alerts after those already
                                // collected.
                                allAlertsBuilder.mergeFrom(listBuilder.build());
                            } catch (Exception ex) {
                                _logger.error(_resources.getString("DeviceDetailService.error_reading_file", file), ex);
                                renameFile(file, FILE_EXTENSION_BAD);
                            }
                        } catch (Exception ex) {
                            // Failures other than a parse error, such as an I/O error, skip the
                            // list retry and mark the file bad at once.
                            _logger.error(_resources.getString("DeviceDetailService.error_reading_file", file), ex);
                            renameFile(file, FILE_EXTENSION_BAD);
                        }
                    }

                    // If every file failed, the result is an empty list rather than null.
                    return allAlertsBuilder.build();
                }
            });
        } catch (PrivilegedActionException e) {
            _logger.error(_resources.getString("DeviceDetailService.error_getting_edge_alerts"), e);
            return null;
        }
    }

    /**
     * This method collects the docker information of the running docker
     * containers.
     *
     * @return a DockerInfo object that holds the information of the running
     *         docker containers; empty if no container detail service is
     *         available.
     */
    public DockerInfo getDockerInfo() {
        // The builder stays empty when no container detail service is bound, so an empty
        // DockerInfo is returned rather than null.
        DockerInfo.Builder dockerInfoBuilder = DockerInfo.newBuilder();

        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<DockerInfo>() {
                @Override
                public DockerInfo run() {
                    buildDockerInfo(dockerInfoBuilder);
                    return dockerInfoBuilder.build();
                }
            });
        } catch (PrivilegedActionException ee) {
            _logger.error(_resources.getString("DeviceDetailService.error_getting_docker_info"), ee);
            return dockerInfoBuilder.build();
        }
    }

    /**
     * This method collects the docker information of the running docker
     * containers.
     *
     * @param dockerInfoBuilder
     *            the builder to hold the information of the running docker
     *            containers.
     */
    private void buildDockerInfo(DockerInfo.Builder dockerInfoBuilder) {
        // The container detail reference is optional and may be unbound at any time, so both
        // values come from one null-checked read of the field.
        if (containerDetail != null) {
            dockerInfoBuilder.setDockerVersion(containerDetail.getDockerVersion());
            dockerInfoBuilder.setDockerContainerList(containerDetail.getContainerList());
        }
    }

    /**
     * This method collects the specified machine information.
     *
     * @param machineInfoBuilder
     *            the builder to hold the information of specified machine
     *            information.
     */
    private void buildMachineInfo(MachineInfo.Builder machineInfoBuilder) {
        if (MACHINE_VERSION != null) {
            machineInfoBuilder.setMachineVersion(MACHINE_VERSION);
        }

        if (PROSYST_VERSION != null) {
            machineInfoBuilder.setProsystVersion(PROSYST_VERSION);
        }

        // Java version and vendor are set only as a pair; if either property is missing, neither
        // is reported.
        if ((JAVA_VERSION != null) && (JAVA_VENDOR != null)) {
            machineInfoBuilder.setJavaVersion(JAVA_VERSION);
            machineInfoBuilder.setJavaVendor(JAVA_VENDOR);
        }

        OsInfo.Builder osInfoBuilder = OsInfo.newBuilder();
        if (OS_NAME != null) {
            osInfoBuilder.setOsName(OS_NAME);
        }

        if (OS_VERSION != null) {
            osInfoBuilder.setOsVersion(OS_VERSION);
        }

        if (OS_ARCH != null) {
            osInfoBuilder.setOsArch(OS_ARCH);
        }

        machineInfoBuilder.setOsInfo(osInfoBuilder.build());

        if (PROSYST_VERSION != null) {
            // With that root and a version property of "V", the key file looked for is
            // "/data/security/prosyst/V/domain.crp".
            String keyLocation = DEFAULT_KEY_FOLDER + PROSYST_VERSION  + File.separatorChar + PROSYST_KEY_FILE;
            Path keyFileDir = Paths.get(keyLocation);
            if (keyFileDir.toFile().exists()) {
                /*
                 * Get the expiration from the prosyst key file.
                 * A result of 0 is reported as unlimited; a negative
                 * result is reported as 0 days left.
                 */
                ExpirationReader reader;
                try {
                    reader = new ExpirationReader(keyFileDir.toFile());
                    int expire = reader.checkDate(false);
                    // Worked values: -3 becomes 0 and reads "0 days left"; 0 becomes -1 and reads
                    // "unlimited"; 30 stays 30 and reads "30 days left".
                    if(expire < 0) {
                        expire = 0;
                    } else if (expire == 0){
                        expire = -1;
                    }

                    String keyExpireDate ;
                    keyExpireDate = (expire < 0)? "unlimited": expire + " days left";
                    machineInfoBuilder.setProsystKeyExpire(keyExpireDate);
                } catch (Exception ee) {
                    // A key file that cannot be read leaves the expiry field unset; this is logged
                    // at info level and does not stop the rest of the machine info.
                    _logger.info(_resources.getString("DeviceDetailService.key.failed"),ee);
                }

            }
        }

        // Bundles and services are listed only while the component is active, because deactivate
        // clears the context they are read from.
        if (componentContext != null) {
            buildBundleInfo(machineInfoBuilder);
            buildServicesInfo(machineInfoBuilder);
        }

        // The builder is logged at most once per instance, on the first call made while debug
        // logging is enabled.
        if(!machineDetailLogged && _logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("DeviceDetailService.info",machineInfoBuilder));
            machineDetailLogged = true;
        }
    }

    /**
     * This method collect the bundle information of the specified machine
     * information.
     *
     * @param machineInfoBuilder
     *            the builder to hold the information of specified bundles.
     */
    private void buildBundleInfo(MachineInfo.Builder machineInfoBuilder) {
        // One entry is added per bundle known to the framework, with its symbolic name, version
        // and mapped state.
        Bundle[] bundles = componentContext.getBundleContext().getBundles();
        MachineBundleState state = null;
        for (Bundle bundle : bundles) {
            switch (bundle.getState()) {
                case Bundle.UNINSTALLED:
                    state = MachineBundleState.UNINSTALLED;
                    break;
                case Bundle.INSTALLED:
                    state = MachineBundleState.INSTALLED;
                    break;
                case Bundle.RESOLVED:
                    state = MachineBundleState.RESOLVED;
                    break;
                case Bundle.STARTING:
                    state = MachineBundleState.STARTING;
                    break;
                case Bundle.STOPPING:
                    state = MachineBundleState.STOPPING;
                    break;
                case Bundle.ACTIVE:
                    state = MachineBundleState.ACTIVE;
                    break;
                default:
                    _logger.error(_resources.getString("DeviceDetailService.unrecognized_bundle_state", bundle.getState()));
                    // This will not happen in production environment as the
                    // bundle states is complete. Just for code completeness.
                    state = MachineBundleState.UNRECOGNIZED;
                    break;
            }

            MachineBundle.Builder builder = MachineBundle.newBuilder();
            builder.setName(bundle.getSymbolicName());
            builder.setVersion(bundle.getVersion().toString());
            builder.setState(state);

            MachineBundle bundleInfo = builder.build();
            machineInfoBuilder.addBundle(bundleInfo);
        }

    }

    /**
     * This method collect the services component information of the specified
     * machine information.
     *
     * @param machineInfoBuilder
     *            the builder to hold the information of specified service
     *            components.
     */
    private void buildServicesInfo(MachineInfo.Builder machineInfoBuilder) {
        try {
            // Any failure in this block, including the case where no ScrService is registered,
            // ends the listing. Components added before the failure stay in the builder.
            BundleContext context = componentContext.getBundleContext();
            ServiceReference<?> scrServiceRef = context.getServiceReference(ScrService.class.getName());
            ScrService scrService = (ScrService) context.getService(scrServiceRef);
            org.apache.felix.scr.Component[] comps = scrService.getComponents();
            context.ungetService(scrServiceRef);

            for (org.apache.felix.scr.Component comp : comps) {
                MachineServiceComponentState state = null;
                switch (comp.getState()) {
                    case org.apache.felix.scr.Component.STATE_DISABLED:
                        state = MachineServiceComponentState.STATE_DISABLED;
                        break;
                    case org.apache.felix.scr.Component.STATE_UNSATISFIED:
                        state = MachineServiceComponentState.STATE_UNSATISFIED;
                        break;
                    case org.apache.felix.scr.Component.STATE_ACTIVE:
                        state = MachineServiceComponentState.STATE_ACTIVE;
                        break;
                    default:
                        if (_logger.isDebugEnabled()) {
                            _logger.debug(_resources.getString("DeviceDetailService.unrecognized_component_state", comp.getState()));
                        }
                        // Any other component state is reported as unsatisfied.
                        state = MachineServiceComponentState.STATE_UNSATISFIED;
                        break;
                }

                MachineServiceComponent.Builder builder = MachineServiceComponent.newBuilder();
                builder.setName(comp.getName());
                builder.setState(state);

                String[] services = comp.getServices();
                if ((services != null) && (services.length > 0)) {
                    // For example, services "a" and "b" are stored as the single string "[a, b]".
                    builder.setProvidedServices(Arrays.asList(services).toString());
                }

                MachineServiceComponent componentInfo = builder.build();
                machineInfoBuilder.addService(componentInfo);
            }

        } catch (Exception ee) {
            _logger.error(_resources.getString("DeviceDetailService.service.failed"), ee);
        }
    }

    /**
     * Becomes true after the first debug log of the machine info and never resets.
     */
    private boolean machineDetailLogged;
    /**
     * Parse the JSON files into the proto builder object and merge the content.
     *
     * @param jsonFiles
     *            array of the JSON files with the same interested proto type.
     * @param builder
     *            the proto builder for the interested proto.
     * @return a merged Protocol buffer message for the specified builder and
     *         the array of the JSON files.
     */
    private Message jsonToProto(File[] jsonFiles, GeneratedMessageV3.Builder<?> builder) {
        // If there are multiple JSON files, put all the contents into one
        // protobuf object.
        for (File file : jsonFiles) {
            // Files are merged in the order listFiles returns, which is not specified. A later
            // file replaces singular fields set by an earlier one and appends to repeated fields.
            try (FileReader reader = new FileReader(file)) {
                // JsonFormat refuses to merge into a field that is already set, so each file is
                // parsed into a builder of its own and its fields are then copied over.
                Message.Builder fileBuilder = builder.getDefaultInstanceForType().newBuilderForType();
                JsonFormat.parser().merge(reader, fileBuilder);
                for (Map.Entry<FieldDescriptor, Object> field : fileBuilder.getAllFields().entrySet()) {
                    if (field.getKey().isRepeated()) {
                        for (Object value : (List<?>) field.getValue()) {
                            builder.addRepeatedField(field.getKey(), value);
                        }
                    } else {
                        builder.setField(field.getKey(), field.getValue());
                    }
                }
                // Only a file that merged without error is deleted. A failing file is renamed with
                // .bad, so it is not read again on the next call.
                deleteFile(file);

            } catch (Exception e) {
                _logger.error(_resources.getString("DeviceDetailService.error_reading_file", file), e);
                renameFile(file, FILE_EXTENSION_BAD);
            }
        }

        Message protoMessage = builder.build();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Merged message: \n" + protoMessage.toString());
        }

        return protoMessage;
    }

    /**
     * This method gets all the JSON files in the folder for the specified
     * Device Detail type.
     *
     * @param type
     *            the specified type of the Device Detail.
     * @return an array of the JSON files in the folder for the specified Device
     *         Detail type; null if the folder is missing or holds no JSON file.
     */
    private File[] getJsonFiles(DeviceDetailType type) {

        File folder = folderPath.get(type.ordinal());
        // A missing folder is not an error; it is logged only at debug level.
        if (!folder.exists()) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("DeviceDetailService.folder_not_found", folder.toString()));
            }
            return null;
        }

        if (!folder.isDirectory()) {
            // Path is not the folder.
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("DeviceDetailService.path_not_folder", folder.toString()));
            }
            return null;
        }

        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The match ignores case, so "A.JSON" is accepted. Renamed files ending in ".bad."
                // or ".extra." followed by a time stamp are never picked up.
                return name.toLowerCase().endsWith(FILE_EXTENSION_JSON);
            }
        });

        if (files == null || files.length == 0) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("DeviceDetailService.no_file_found"));
            }
            // Null instead of an empty array signals that there is nothing to read; callers then
            // return null or fall back to collected data.
            return null;
        }

        return files;
    }

    /**
     * This method deletes the specified file after the contents has been
     * successfully merged into the proto message.
     *
     * @param file
     *            the file to be deleted.
     */
    private void deleteFile(File file) {
        try {
            boolean deleteSuccessful = file.delete();
            if (deleteSuccessful) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(_resources.getString("DeviceDetailService.file_deleted", file.toString()));
                }
            } else {
                // A file that cannot be deleted keeps its .json name and will be merged again on
                // the next call.
                _logger.warn(_resources.getString("DeviceDetailService.error_deleting_file", file.toString()));
            }
        } catch (Exception e) {
            _logger.warn(_resources.getString("DeviceDetailService.error_deleting_file", file.toString()), e);
        }
    }

    /**
     * This method renames the specified file. It is called when a file is found
     * containing unexpected content.
     *
     * @param file
     *            the file to be renamed.
     * @param extension
     *            The extension to be appended to the file name.
     */
    private void renameFile(File file, String extension) {
        // The file name will be something like
        // "originalFileName.bad.<yyyyMMddHHmm>" if the new extension is
        // "bad".
        // We can easily spot the "bad" file even if there are multiple bad
        // files in the folder due to the current time embedded in
        // the file name.
        String newExtension =  new SimpleDateFormat("'" + extension + ".'yyyyMMddHHmm").format(new Date());
        // The extension is quoted so SimpleDateFormat copies it literally. It is appended to the
        // full name, so "p.json" with ".bad" becomes "p.json.bad." followed by twelve digits for
        // year, month, day, hour and minute.
        File newFile = new File(file.getAbsolutePath().concat(newExtension));
        try {
            // If the rename fails, the file keeps its .json name and will be read again on the
            // next call.
            boolean renameSuccessful = file.renameTo(newFile);
            if (renameSuccessful) {
                _logger.info(_resources.getString("DeviceDetailService.file_renamed", file.toString(), newFile.toString()));
            } else {
                _logger.warn(_resources.getString("DeviceDetailService.error_renaming_file", file.toString(), newFile.toString()));
            }
        } catch (Exception e) {
            _logger.warn(_resources.getString("DeviceDetailService.error_renaming_file", file.toString(), newFile.toString()), e);
        }
    }

    /**
     * This is a mandatory reference: activate calls securityUtils without a null check, so the
     * component only activates once this is bound.
     */
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = null;
    }

    /**
     * This is an optional reference, so containerDetail may be null whenever docker info is
     * requested.
     */
    @Reference(type = '?')
    public void setContainerDetail(IContainerDetail containerDetail) {
        this.containerDetail = containerDetail;
    }

    public void unsetContainerDetail(IContainerDetail containerDetail) {
        this.containerDetail = null;
    }

    /**
     * Every attribute defaults to "", which setFolderPath maps to the type's default folder. Each
     * id matches the propertyKey of a DeviceDetailType constant, and that key is what a
     * ConfigurationException names.
     */
    @Meta.OCD(localization = "OSGI-INF/l10n/bundle", name = "%component.name")
    interface Configuration {
        @Meta.AD( //
        id = "com.ge.dspmicro.devicedetail.deviceInfoPath", //
                name = "%deviceInfoPath.name", //
                description = "%deviceInfoPath.description", //
                deflt = "", //
                required = false)
        String deviceInfoPath();

        @Meta.AD( //
        id = "com.ge.dspmicro.devicedetail.deviceStatusPath", //
                name = "%deviceStatusPath.name", //
                description = "%deviceStatusPath.description", //
                deflt = "", //
                required = false)
        String deviceStatusPath();

        @Meta.AD( //
        id = "com.ge.dspmicro.devicedetail.devicePropertiesPath", //
                name = "%devicePropertiesPath.name", //
                description = "%devicePropertiesPath.description", //
                deflt = "", //
                required = false)
        String devicePropertiesPath();

        @Meta.AD( //
        id = "com.ge.dspmicro.devicedetail.softwareInfoPath", //
                name = "%softwareInfoPath.name", //
                description = "%softwareInfoPath.description", //
                deflt = "", //
                required = false)
        String softwareInfoPath();

        @Meta.AD( //
        id = "com.ge.dspmicro.devicedetail.edgeAlertsPath", //
                name = "%edgeAlertsPath.name", //
                description = "%edgeAlertsPath.description", //
                deflt = "", //
                required = false)
        String edgeAlertsPath();
    }
}
