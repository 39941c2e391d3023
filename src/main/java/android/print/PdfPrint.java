package android.print;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Turns HTML into a PDF file through a WebView's print adapter. It lives in android.print because
 * the layout and write callbacks can only be built from this package.
 */
public class PdfPrint {
    private static PdfPrint instance;

    public static synchronized PdfPrint getInstance() {
        if (instance == null) instance = new PdfPrint();
        return instance;
    }

    /**
     * Renders on the main thread and blocks the calling (background) thread until the file is
     * written; a failed or timed-out write throws.
     */
    public void convert(final Context context, final String html, final File file) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final String[] error = {null};
        final PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                WebView webView = new WebView(context);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        final PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(file.getName());
                        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
                            @Override
                            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                                try {
                                    ParcelFileDescriptor output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                                            new PrintDocumentAdapter.WriteResultCallback() {
                                                @Override
                                                public void onWriteFinished(PageRange[] pages) {
                                                    closeQuietly(output);
                                                    done.countDown();
                                                }

                                                @Override
                                                public void onWriteFailed(CharSequence message) {
                                                    closeQuietly(output);
                                                    error[0] = String.valueOf(message);
                                                    done.countDown();
                                                }
                                            });
                                } catch (Exception e) {
                                    error[0] = e.getMessage();
                                    done.countDown();
                                }
                            }

                            @Override
                            public void onLayoutFailed(CharSequence message) {
                                error[0] = String.valueOf(message);
                                done.countDown();
                            }
                        }, null);
                    }
                });
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } catch (Exception e) {
                error[0] = e.getMessage();
                done.countDown();
            }
        });

        if (!done.await(60, TimeUnit.SECONDS)) throw new Exception("The PDF was not written in time");
        if (error[0] != null) throw new Exception("PDF conversion failed: " + error[0]);
    }

    private static void closeQuietly(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException ignored) {
        }
    }
}
