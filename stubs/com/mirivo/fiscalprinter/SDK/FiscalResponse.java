// Stand-in for the Mirivo/Datecs fiscal printer SDK response (com.mirivo.fiscalprinter.SDK.FiscalResponse): named fields of a printer reply.
package com.mirivo.fiscalprinter.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

public class FiscalResponse {
    private final Map<String, String> fields = new LinkedHashMap<>();

    /** Names the reply's data fields in order; "outputText" holds the whole data text. */
    public FiscalResponse(String data, String splitRegex, String... names) {
        fields.put("outputText", data);
        String[] values = data.isEmpty() ? new String[0] : data.split(splitRegex, -1);
        for (int i = 0; i < names.length && i < values.length; i++) {
            fields.put(names[i], values[i]);
        }
    }

    /** A field the reply did not carry reads as "". */
    public String get(String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
