// Stand-in for the ipp-client library's job attribute (de.gmuth.ipp.client: an IPP attribute of one value).
package de.gmuth.ipp.client;

public class IppAttribute implements IppAttributeBuilder {
    public final String name;
    public final int tag;
    public final String value;

    public IppAttribute(String name, int tag, String value) {
        this.name = name;
        this.tag = tag;
        this.value = value;
    }

    @Override
    public IppAttribute buildIppAttribute() {
        return this;
    }
}
