/*
 * Holds one IKEv2 profile in boxed and reference fields, so that null can stand for "not set" and
 * survive a trip through SQL NULL in VpnProfileSqlDataSource. Public setters fill the basic
 * settings. The package-private advanced fields have no setters: only code in this package assigns
 * them, which VpnProfileSqlDataSource.query does from each row. VpnProfileSqlDataSource.values
 * reads every field back through its getter, so an update keeps the advanced values a profile was
 * read with.
 */
package org.strongswan.android.data;

import java.util.UUID;

/**
 * An IKEv2 profile. A null port means 500; split tunneling bit 1 blocks IPv4 and bit 2 blocks IPv6.
 * The advanced settings (proposals, local id, DNS servers, proxy, NAT keep-alive) are only read back
 * from the store.
 */
public class VpnProfile {
    /**
     * The key the store looks rows up by; it must be set before insert, update or delete, since
     * each of them calls toString on it.
     */
    private UUID uuid;
    private String name, gateway, remoteId, username, password, certificateAlias;
    /**
     * Boxed on purpose: a null here is written as SQL NULL and read back as null, not as 0.
     */
    private Integer port, mtu, splitTunneling, flags;
    /**
     * Stored as the enum constant's name and restored with valueOf.
     */
    private VpnType vpnType;
    /**
     * Assigned directly by VpnProfileSqlDataSource.query; a profile built in memory keeps them
     * null.
     */
    String ikeProposal, espProposal, localId, dnsServers, proxyHost;
    Integer natKeepAlive;

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    public Integer getMTU() {
        return mtu;
    }

    public void setMTU(Integer mtu) {
        this.mtu = mtu;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public Integer getSplitTunneling() {
        return splitTunneling;
    }

    public void setSplitTunneling(Integer splitTunneling) {
        this.splitTunneling = splitTunneling;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public String getIkeProposal() {
        return ikeProposal;
    }

    public String getEspProposal() {
        return espProposal;
    }

    public String getLocalId() {
        return localId;
    }

    public String getDnsServers() {
        return dnsServers;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public Integer getNATKeepAlive() {
        return natKeepAlive;
    }
}
