/*
 * Checks which folders DownloadIssueManager counts as installed issues. install writes a
 * descriptor JSON and a document file, and optionally an enrichments folder. The test mixes
 * complete and incomplete layouts with one kiosk issue kept in a per-login subfolder. The kiosk
 * issue must count only after the kiosk connection is set and the map has been refreshed.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertEquals;

import com.melvarex.TestSupport;
import com.melvarex.model.AppParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class IssuesOnDeviceTest {

    /** Lays out an installed issue as IssueInstallationService does: descriptor, document and, if given, enrichments folder. */
    static void install(File folder, String contentId, boolean withEnrichments, boolean enrichmentsFolder) {
        folder.mkdirs();
        // The descriptor always records a document date, but records an enrichments date only when
        // asked; with that flag set and no folder, the issue lacks enrichments it claims to have.
        FileProxy.saveClearDataInLocalFile(folder.getPath(), contentId + ".json", "{\"contentId\":\"" + contentId
                + "\",\"productId\":\"F\",\"publicationDate\":\"2024-01-31\",\"onePageMode\":\"0\",\"flipPageMode\":\"0\","
                + "\"downloadPath\":\"" + folder.getPath() + "\",\"documentMZDate\":1" + (withEnrichments ? ",\"enrichmentsDate\":1}" : "}"));
        FileProxy.saveClearDataInLocalFile(folder.getPath(), contentId + ".mz", "document");
        // The enrichments folder sits beside the document and is named after the content id.
        if (enrichmentsFolder) new File(folder, contentId).mkdirs();
    }

    @Test
    public void anIssueCountsWithItsDocumentAndEnrichmentsAndAKiosksOnlyWhileConnected() throws Exception {
        TestSupport.newProcess();
        TestSupport.holdBillingManager();
        File files = new File(AppParameters.ISSUE_FILES_PATH);
        install(files, "PLAIN", false, false);
        install(files, "NO_ENRICHMENTS_YET", true, false);
        install(files, "WITH_ENRICHMENTS", true, true);
        install(files, "NO_DOCUMENT", false, false);
        // Deleting the document after install leaves a descriptor without the file it names.
        new File(files, "NO_DOCUMENT.mz").delete();
        // Kiosk issues sit in a subfolder named by the md5 of the corporate login, which matches
        // the login set on the next line.
        install(new File(files, Utils.md5("bob@acme.com")), "KIOSK", false, false);
        SecureDataHandler.getSecureDataHandler().setCorporateLogin("bob@acme.com");

        DownloadIssueManager downloads = DownloadIssueManager.getFileManagerSharedInstance();
        // Before the kiosk connection is set, only issues that have their document, plus
        // enrichments where the descriptor lists them, count; the kiosk subfolder is not read.
        assertEquals(Set.of("PLAIN", "WITH_ENRICHMENTS"), downloads.getDownloadedIssuesMap().keySet());
        SecureDataHandler.getSecureDataHandler().setConnectedToKiosque(true);
        // The refresh is called after connecting, and only after it is the kiosk issue expected in
        // the map.
        downloads.refreshIssuesOnDeviceMap();
        assertEquals(Set.of("PLAIN", "WITH_ENRICHMENTS", "KIOSK"), downloads.getDownloadedIssuesMap().keySet());
    }
}
