// Stand-in for the ipp-client library's configuration (de.gmuth.ipp.client.IppConfig).
package de.gmuth.ipp.client;

public class IppConfig {
    public String userName = "navmobile";
    public String attributesCharset = "utf-8";
    public String naturalLanguage = "en";
}
