// Stand-in for the ipp-client library's color mode (de.gmuth.ipp.client.IppColorMode): the print-color-mode job attribute.
package de.gmuth.ipp.client;

public enum IppColorMode implements IppAttributeBuilder {
    Auto("auto"), Color("color"), Monochrome("monochrome");

    private final String keyword;

    IppColorMode(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public IppAttribute buildIppAttribute() {
        return new IppAttribute("print-color-mode", 0x44, keyword);
    }
}
