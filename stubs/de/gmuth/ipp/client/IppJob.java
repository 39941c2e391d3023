// Stand-in for the ipp-client library's job (de.gmuth.ipp.client.IppJob): polls Get-Job-Attributes until the job ends.
package de.gmuth.ipp.client;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public class IppJob {
    private final IppPrinter printer;
    private Map<String, Object> attributes;

    IppJob(IppPrinter printer, Map<String, Object> attributes) {
        this.printer = printer;
        this.attributes = attributes;
    }

    private int state() {
        Object s = attributes.get("job-state");
        return s instanceof Integer ? (Integer) s : 3;
    }

    /** Waits for a terminal job-state: 7 canceled, 8 aborted, 9 completed. */
    public void waitForTermination() throws IOException, InterruptedException {
        while (state() < 7) {
            Thread.sleep(1000);
            ByteArrayOutputStream ids = new ByteArrayOutputStream();
            IppPrinter.writeAttribute(new DataOutputStream(ids), 0x21, "job-id", attributes.get("job-id"));
            attributes = printer.exchange(0x0009, ids.toByteArray(), null);
        }
    }

    public void logDetails() {
        Log.i("IppJob", attributes.toString());
    }
}
