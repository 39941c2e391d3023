// Stand-in for the ipp-client library's attribute templates (de.gmuth.ipp.client.IppTemplateAttributes).
package de.gmuth.ipp.client;

public class IppTemplateAttributes {
    public static IppAttribute jobName(String name) {
        return new IppAttribute("job-name", 0x42, name);
    }
}
