/*
 * Carries facts about the running server and JVM, which the server facade's update sends to the
 * console as JSON. Jackson maps each getter and setter pair to a property of the same name. The
 * class-level annotation lets JSON with extra properties be read without failing. Every field is
 * an object type, so a value never set stays null, and toString lists only the fields that are
 * set.
 */
package org.velriren.ee.commons.server;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lib.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerInfo implements Serializable {

    /**
     * Changing this value breaks Java deserialization of instances serialized with the old value.
     */
    private static final long serialVersionUID = 5527524183428310372L;
    private String serverName;
    private Long startTime;

    private String jvmName;
    private JvmInfo spec;
    private JvmInfo impl;

    /**
     * The list and map are stored as given, not copied, so later changes by the caller show in
     * what gets serialized.
     */
    private List<String> inputArguments;
    private Map<String, String> systemProperties;
    private String osName;
    private String osVersion;
    private String osArch;
    /**
     * Because these numbers are boxed, an unset value serializes as null rather than zero.
     */
    private Integer availableProcessors;

    private Long initHeap;
    private Long maxHeap;

    private String address;
    private String macAddress;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Long getInitHeap() {
        return initHeap;
    }

    public void setInitHeap(Long initHeap) {
        this.initHeap = initHeap;
    }

    public Long getMaxHeap() {
        return maxHeap;
    }

    public void setMaxHeap(Long maxHeap) {
        this.maxHeap = maxHeap;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public List<String> getInputArguments() {
        return inputArguments;
    }

    public void setInputArguments(List<String> inputArguments) {
        this.inputArguments = inputArguments;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsArch() {
        return osArch;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public Integer getAvailableProcessors() {
        return availableProcessors;
    }

    public void setAvailableProcessors(Integer availableProcessors) {
        this.availableProcessors = availableProcessors;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Map<String, String> getSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties(Map<String, String> systemProperties) {
        this.systemProperties = systemProperties;
    }

    public String getJvmName() {
        return jvmName;
    }

    public void setJvmName(String jvmName) {
        this.jvmName = jvmName;
    }

    public JvmInfo getSpec() {
        return spec;
    }

    public void setSpec(JvmInfo spec) {
        this.spec = spec;
    }

    public JvmInfo getImpl() {
        return impl;
    }

    public void setImpl(JvmInfo impl) {
        this.impl = impl;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public String toString() {
        // Each non-null field is followed by a comma and space, so a trailing separator can
        // remain: with only serverName set, the result is ServerInfo [serverName=x, ].
        // inputArguments, systemProperties and macAddress are never printed.
        StringBuilder builder = new StringBuilder();
        builder.append("ServerInfo [");
        if (serverName != null) {
            builder.append("serverName=");
            builder.append(serverName);
            builder.append(", ");
        }
        if (startTime != null) {
            builder.append("startTime=");
            builder.append(startTime);
            builder.append(", ");
        }
        if (jvmName != null) {
            builder.append("jvmName=");
            builder.append(jvmName);
            builder.append(", ");
        }
        if (spec != null) {
            builder.append("spec=");
            builder.append(spec);
            builder.append(", ");
        }
        if (impl != null) {
            builder.append("impl=");
            builder.append(impl);
            builder.append(", ");
        }
        if (osName != null) {
            builder.append("osName=");
            builder.append(osName);
            builder.append(", ");
        }
        if (osVersion != null) {
            builder.append("osVersion=");
            builder.append(osVersion);
            builder.append(", ");
        }
        if (osArch != null) {
            builder.append("osArch=");
            builder.append(osArch);
            builder.append(", ");
        }
        if (availableProcessors != null) {
            builder.append("availableProcessors=");
            builder.append(availableProcessors);
            builder.append(", ");
        }
        if (initHeap != null) {
            builder.append("initHeap=");
            builder.append(initHeap);
            builder.append(", ");
        }
        if (maxHeap != null) {
            builder.append("maxHeap=");
            builder.append(maxHeap);
            builder.append(", ");
        }
        // No separator follows address, the last field printed. When address is null, the bracket
        // follows the previous field's comma.
        if (address != null) {
            builder.append("address=");
            builder.append(address);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Name, version and vendor of one JVM description. ServerInfo holds two of these, spec and
     * impl, and embeds their toString output in its own.
     */
    public static class JvmInfo implements Serializable {

        private static final long serialVersionUID = -7220064813148191126L;
        private String name;
        private String version;
        private String vendor;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getVendor() {
            return vendor;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        @Override
        public String toString() {
            // Same scheme as the outer toString: with name and version set but vendor null, the
            // result is JvmInfo [name=n, version=v, ].
            StringBuilder builder = new StringBuilder();
            builder.append("JvmInfo [");
            if (name != null) {
                builder.append("name=");
                builder.append(name);
                builder.append(", ");
            }
            if (version != null) {
                builder.append("version=");
                builder.append(version);
                builder.append(", ");
            }
            if (vendor != null) {
                builder.append("vendor=");
                builder.append(vendor);
            }
            builder.append("]");
            return builder.toString();
        }
    }
}
