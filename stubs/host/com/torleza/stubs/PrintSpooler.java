/*
 * Print spooler stand-in: a Robolectric shadow of android.print.PrintManager (Robolectric's PrintManager
 * never drives the adapter). print() runs the document adapter as Android's print system does:
 * onStart, onLayout with the job's attributes, onWrite of all pages into a spool file, onFinish;
 * each finished job is kept in JOBS with its name, media size and the bytes written.
 */
package com.torleza.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpooler {

    public static final BlockingQueue<Job> JOBS = new LinkedBlockingQueue<>();

    public static final class Job {
        public final String name;
        public final PrintAttributes.MediaSize mediaSize;
        public final byte[] bytes;

        Job(String name, PrintAttributes.MediaSize mediaSize, byte[] bytes) {
            this.name = name;
            this.mediaSize = mediaSize;
            this.bytes = bytes;
        }
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) throws Exception {
        CancellationSignal signal = new CancellationSignal();
        File spool = File.createTempFile("spool", ".pdf");
        boolean[] laidOut = new boolean[1];
        boolean[] written = new boolean[1];
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut[0] = true;
            }
        }, new Bundle());
        if (laidOut[0]) {
            try (ParcelFileDescriptor out = ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                documentAdapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, out, signal, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = true;
                    }
                });
            }
        }
        documentAdapter.onFinish();
        if (written[0]) JOBS.add(new Job(printJobName, attributes.getMediaSize(), Files.readAllBytes(spool.toPath())));
        spool.delete();
        return null;
    }
}
