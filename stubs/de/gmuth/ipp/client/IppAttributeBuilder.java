// Stand-in for the ipp-client library's attribute builder (de.gmuth.ipp.client.IppAttributeBuilder).
package de.gmuth.ipp.client;

public interface IppAttributeBuilder {
    IppAttribute buildIppAttribute();
}
