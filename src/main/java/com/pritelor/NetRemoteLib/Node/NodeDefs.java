/*
 * Maps node paths to node classes and back, and builds node instances from raw wire values. One
 * eagerly built instance fills two maps in its constructor: lower-cased path to class for lookups,
 * and class to the path as registered, which NodeInfo.getName returns. CreateNode picks the
 * constructor argument type from the class hierarchy (list, string or integer), coerces the value
 * to fit, and calls that public constructor by reflection. A typical flow is GetNodeClass on a
 * received path, then CreateNode with that class and the parsed value.
 */
package com.pritelor.NetRemoteLib.Node;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registry of the node classes by path. Paths are matched case-insensitively, as speakers may send
 * them in lower case (netremote.sys.audio.volume).
 */
public class NodeDefs
{
    /**
     * Built once at class initialisation; instance field initialisers run before the constructor
     * body, so both maps already exist when the add calls run.
     */
    private static final NodeDefs INSTANCE = new NodeDefs();

    /**
     * Keys are lower-cased with Locale.US; a second path differing only in case replaces the
     * earlier entry.
     */
    private final Map<String, Class> mClassByPath = new HashMap<String, Class>();
    /**
     * Keeps the path exactly as registered, so getName returns netRemote.sys.audio.volume rather
     * than the lower-cased key.
     */
    private final Map<Class, String> mPathByClass = new HashMap<Class, String>();

    /**
     * Returns the one shared registry; the constructor is private, so no other instance can be
     * made.
     */
    public static NodeDefs Instance()
    {
        return INSTANCE;
    }

    /**
     * Each path registered here gets both directions; a node class not added here makes getName
     * return null and cannot be found by path.
     */
    private NodeDefs()
    {
        add("netRemote.sys.audio.volume", NodeSysAudioVolume.class);
        add("netRemote.sys.caps.volumeSteps", NodeSysCapsVolumeSteps.class);
        add("netRemote.multiroom.group.masterVolume", NodeMultiroomGroupMasterVolume.class);
        add("netRemote.multiroom.client.volume0", NodeMultiroomClientVolume0.class);
        add("netRemote.multiroom.client.volume1", NodeMultiroomClientVolume1.class);
        add("netRemote.multiroom.client.volume2", NodeMultiroomClientVolume2.class);
        add("netRemote.multiroom.client.volume3", NodeMultiroomClientVolume3.class);
        add("netRemote.multiroom.caps.maxClients", NodeMultiroomCapsMaxClients.class);
        add("netRemote.multiroom.caps.protocolVersion", NodeMultiroomCapsProtocolVersion.class);
        add("netRemote.multiroom.device.clientIndex", NodeMultiroomDeviceClientIndex.class);
        add("netRemote.multiroom.device.listAllVersion", NodeMultiroomDeviceListAllVersion.class);
        add("netRemote.multiroom.group.attachedClients", NodeMultiroomGroupAttachedClients.class);
        add("netRemote.play.info.duration", NodePlayInfoDuration.class);
        add("netRemote.play.position", NodePlayPosition.class);
        add("netRemote.sys.audio.extStaticDelay", NodeSysAudioExtStaticDelay.class);
        add("netRemote.sys.caps.extStaticDelayMax", NodeSysCapsExtStaticDelayMax.class);
        add("netRemote.sys.isu.softwareUpdateProgress", NodeSysIsuSoftwareUpdateProgress.class);
        add("netRemote.sys.sleep", NodeSysSleep.class);
        add("netRemote.sys.mode", NodeSysMode.class);
        add("netRemote.sys.lang", NodeSysLang.class);
        add("netRemote.sys.net.ipConfig.address", NodeSysNetIpConfigAddress.class);
        add("netRemote.sys.net.ipConfig.subnetMask", NodeSysNetIpConfigSubnetMask.class);
        add("netRemote.sys.net.ipConfig.gateway", NodeSysNetIpConfigGateway.class);
        add("netRemote.sys.net.ipConfig.dnsPrimary", NodeSysNetIpConfigDnsPrimary.class);
        add("netRemote.sys.net.ipConfig.dnsSecondary", NodeSysNetIpConfigDnsSecondary.class);
        add("netRemote.sys.net.wlan.rssi", NodeSysNetWlanRssi.class);
        add("netRemote.sys.net.wlan.selectAP", NodeSysNetWlanSelectAP.class);
        add("netRemote.nav.status", NodeNavStatus.class);
        add("netRemote.sys.cfg.irAutoPlayFlag", NodeSysCfgIrAutoPlayFlag.class);
        add("netRemote.sys.net.ipConfig.dhcp", NodeSysNetIpConfigDhcp.class);
        add("netRemote.sys.net.wlan.scan", NodeSysNetWlanScan.class);
        add("netRemote.sys.net.commitChanges", NodeSysNetCommitChanges.class);
        add("netRemote.sys.net.wlan.setAuthType", NodeSysNetWlanSetAuthType.class);
        add("netRemote.sys.net.wlan.setEncType", NodeSysNetWlanSetEncType.class);
        add("netRemote.sys.audio.eqCustom.param0", NodeSysAudioEqCustomParam0.class);
        add("netRemote.sys.audio.eqCustom.param1", NodeSysAudioEqCustomParam1.class);
        add("netRemote.sys.audio.eqCustom.param2", NodeSysAudioEqCustomParam2.class);
        add("netRemote.sys.audio.eqCustom.param3", NodeSysAudioEqCustomParam3.class);
        add("netRemote.sys.audio.eqCustom.param4", NodeSysAudioEqCustomParam4.class);
        add("netRemote.sys.info.friendlyName", NodeSysInfoFriendlyName.class);
        add("netRemote.sys.info.controllerName", NodeSysInfoControllerName.class);
        add("netRemote.sys.info.dmruuid", NodeSysInfoDmruuid.class);
        add("netRemote.sys.info.version", NodeSysInfoVersion.class);
        add("netRemote.sys.info.netRemoteVendorId", NodeSysInfoNetRemoteVendorId.class);
        add("netRemote.platform.OEM.colorProduct", NodePlatformOEMColorProduct.class);
        add("netRemote.sys.net.wlan.macAddress", NodeSysNetWlanMacAddress.class);
        add("netRemote.sys.net.wlan.connectedSSID", NodeSysNetWlanConnectedSSID.class);
        add("netRemote.sys.isu.version", NodeSysIsuVersion.class);
        add("netRemote.sys.isu.summary", NodeSysIsuSummary.class);
        add("netRemote.multiroom.group.id", NodeMultiroomGroupId.class);
        add("netRemote.multiroom.group.name", NodeMultiroomGroupName.class);
        add("netRemote.play.info.name", NodePlayInfoName.class);
        add("netRemote.play.info.text", NodePlayInfoText.class);
        add("netRemote.play.info.artist", NodePlayInfoArtist.class);
        add("netRemote.sys.rsa.publicKey", NodeSysRsaPublicKey.class);
        add("netRemote.multiroom.group.create", NodeMultiroomGroupCreate.class);
        add("netRemote.multiroom.group.addClient", NodeMultiroomGroupAddClient.class);
        add("netRemote.multiroom.group.removeClient", NodeMultiroomGroupRemoveClient.class);
        add("netRemote.sys.net.wlan.setPassphrase", NodeSysNetWlanSetPassphrase.class);
        add("netRemote.sys.net.wlan.setSSID", NodeSysNetWlanSetSSID.class);
        add("netRemote.sys.power", NodeSysPower.class);
        add("netRemote.sys.audio.mute", NodeSysAudioMute.class);
        add("netRemote.multiroom.client.mute0", NodeMultiroomClientMute0.class);
        add("netRemote.multiroom.client.mute1", NodeMultiroomClientMute1.class);
        add("netRemote.multiroom.client.mute2", NodeMultiroomClientMute2.class);
        add("netRemote.multiroom.client.mute3", NodeMultiroomClientMute3.class);
        add("netRemote.play.status", NodePlayStatus.class);
        add("netRemote.multiroom.device.serverStatus", NodeMultiroomDeviceServerStatus.class);
        add("netRemote.multiroom.device.transportOptimisation", NodeMultiroomDeviceTransportOptimisation.class);
        add("netRemote.multiroom.group.becomeServer", NodeMultiroomGroupBecomeServer.class);
        add("netRemote.multiroom.group.destroy", NodeMultiroomGroupDestroy.class);
        add("netRemote.sys.factoryReset", NodeSysFactoryReset.class);
        add("netRemote.sys.info.activeSession", NodeSysInfoActiveSession.class);
        add("netRemote.sys.isu.control", NodeSysIsuControl.class);
        add("netRemote.sys.isu.state", NodeSysIsuState.class);
        add("netRemote.sys.net.wlan.interfaceEnable", NodeSysNetWlanInterfaceEnable.class);
        add("netRemote.sys.net.wlan.region", NodeSysNetWlanRegion.class);
        add("netRemote.sys.rsa.status", NodeSysRsaStatus.class);
        add("netRemote.sys.caps.validModes", NodeSysCapsValidModes.class);
        add("netRemote.sys.caps.eqBands", NodeSysCapsEqBands.class);
        add("netRemote.sys.net.wlan.scanList", NodeSysNetWlanScanList.class);
        add("netRemote.play.control", NodePlayControl.class);
        add("netRemote.play.caps", NodePlayCaps.class);
        add("netRemote.play.info.graphicUri", NodePlayInfoGraphicUri.class);
        add("netRemote.sys.caps.languages", NodeSysCapsLanguages.class);
        add("netRemote.sys.audio.notifications", NodeSysAudioNotifications.class);
        add("netRemote.sys.audio.auxInLevelDetection", NodeSysAudioAuxInLevelDetection.class);
        add("netRemote.bluetooth.status", NodeBluetoothStatus.class);
        add("netRemote.bluetooth.pairing", NodeBluetoothPairing.class);
        add("netRemote.bluetooth.autoReconnect", NodeBluetoothAutoReconnect.class);
        add("netRemote.nav.state", NodeNavState.class);
        add("netRemote.nav.list", NodeNavList.class);
        add("netRemote.nav.action.navigate", NodeNavActionNavigate.class);
        add("netRemote.nav.action.selectItem", NodeNavActionSelectItem.class);
        add("netRemote.nav.searchTerm", NodeNavSearchTerm.class);
    }

    private void add(String path, Class nodeClass)
    {
        mClassByPath.put(path.toLowerCase(Locale.US), nodeClass);
        mPathByClass.put(nodeClass, path);
    }

    /** The class of a node path, or null for a path this client does not know. */
    public Class GetNodeClass(String path)
    {
        // Lower-cases the query the same way as add, so NETREMOTE.SYS.POWER and
        // netremote.sys.power both find the class registered for netRemote.sys.power.
        return path == null ? null : mClassByPath.get(path.toLowerCase(Locale.US));
    }

    public String GetNodePath(Class nodeClass)
    {
        // Exact class match only: a subclass of a registered node class is not found and gets
        // null.
        return mPathByClass.get(nodeClass);
    }

    /**
     * Builds a node of the given class from a value read off the wire: a String (c8_array), a Long
     * (integer and enum types) or a List of NodeListItem (list nodes).
     */
    public NodeInfo CreateNode(Class nodeClass, Object value) throws Exception
    {
        Class valueType;
        // The checks run in this order, list then string, and every other class is treated as an
        // integer or enum node taking a Long.
        if (NodeList.class.isAssignableFrom(nodeClass))
        {
            valueType = List.class;
        }
        else if (NodeC.class.isAssignableFrom(nodeClass))
        {
            valueType = String.class;
            // Any non-null value becomes its toString text, so a Long 5 builds the node with the
            // string 5; null stays null.
            value = value == null ? null : value.toString();
        }
        else
        {
            valueType = Long.class;
            // Text is trimmed and parsed, so ' 12 ' becomes 12, and non-numeric text throws
            // NumberFormatException; other values pass unchanged, so an Integer fails later at
            // newInstance with IllegalArgumentException since it is not a Long.
            value = value instanceof String ? Long.valueOf(((String) value).trim()) : value;
        }
        // getConstructor sees only public constructors, so it throws NoSuchMethodException for a
        // class whose matching constructor is not public, such as the Base classes with protected
        // ones.
        Constructor constructor = nodeClass.getConstructor(valueType);
        // Exceptions thrown inside the node's constructor arrive wrapped in
        // InvocationTargetException, and a list value that is not a List fails with
        // IllegalArgumentException; NodeMultiroomClientVolume0 with ' 12 ' yields that node
        // holding 12.
        return (NodeInfo) constructor.newInstance(value);
    }
}
