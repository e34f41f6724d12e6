package ssdp;

/**
 * A service type that an SSDP search asks for (the ST header).
 */
public class SearchTarget {

    private final String name;
    private final String serviceType;

    public SearchTarget(String name, String serviceType) {
        this.name = name;
        this.serviceType = serviceType;
    }

    public String getServiceType() {
        return serviceType;
    }
}
