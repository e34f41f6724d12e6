package ssdp;

import upnp.UpnpDevice;

/**
 * Called on the main thread by search.DiscoveryClient.
 */
public interface DiscoveryListener {

    void onDeviceFound(SsdpMessage message, UpnpDevice device);

    void onDeviceLost(SsdpMessage message, UpnpDevice device);

    void onSearchFailed(SsdpMessage message, String caption);
}
