/*
 * Tests PickFileFunction end to end. pickFile starts a chooser around an open-document intent, and
 * the test answers through the activity's result as the system would. The function then copies the
 * chosen document into the app's Downloads folder and sends that path to Lua, or sends cancel or
 * error. OtherAppDocuments is a document provider under its own authority whose one file lies
 * outside the app, so the copy must go through the provider. Both starting the pick and handling
 * the result are queued, so the helpers drain the looper around each step.
 */
package org.brinomex.cocoslib.core.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.brinomex.gamehall.AppTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

public class PickFileFunctionTest extends AppTestBase {
    /**
     * The provider is registered under this authority, and every document URI in these tests names
     * it.
     */
    static final String AUTHORITY = "org.example.otherapp.documents";

    /** Another app's document provider: one document, report.pdf, kept in that app's folder. */
    public static class OtherAppDocuments extends DocumentsProvider {
        /**
         * Static so that the provider instance Robolectric creates and the test share one file;
         * otherAppDocument sets it before any query.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // The roots cursor is empty because the tests open documents by URI and never browse
            // roots.
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
            // Only doc1 and remote exist; any other id fails as a missing document would.
            if (!"doc1".equals(documentId) && !"remote".equals(documentId)) {
                throw new FileNotFoundException(documentId);
            }
            // The cursor is built from the caller's projection, and add(column, value) skips
            // columns that were not asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId);
            row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.getName());
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, "application/pdf");
            if ("doc1".equals(documentId)) { // "remote" is kept on a server: it has no local path
                row.add("_data", file.getAbsolutePath());
            }
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            return new MatrixCursor(projection);
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // Opening ignores the id, so doc1 and remote give the same bytes and differ only in
            // the _data column of their query row.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void mountStorage() {
        // Only the app's external files dir is mounted, and that is where the Downloads copy goes.
        ShadowEnvironment.setExternalStorageState(activity.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    }

    /** The chooser the pick started, as Lua's activity sees it. */
    private ShadowActivity.IntentForResult started() {
        // Fifty milliseconds of looper time let the queued pick reach startActivityForResult.
        idleFor(50);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        // The result is matched to the request's intent as onActivityResult would receive it, then
        // draining lets the copy and the Lua answer finish.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        idleFor(50);
    }

    /** Installs the other app's provider, its report.pdf holding these bytes; gives that document. */
    private static Uri otherAppDocument(byte[] bytes) throws Exception {
        // A temp dir outside the app's own dirs serves as the other app's storage.
        File otherApp = Files.createTempDirectory("otherapp").toFile();
        OtherAppDocuments.file = new File(otherApp, "report.pdf");
        Files.write(OtherAppDocuments.file.toPath(), bytes);
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = "org.example.otherapp";
        info.name = OtherAppDocuments.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // Registering the provider makes its authority resolvable through the activity's content
        // resolver.
        Robolectric.buildContentProvider(OtherAppDocuments.class).create(info);
        // doc1 is the id whose row carries a local path.
        return DocumentsContract.buildDocumentUri(AUTHORITY, "doc1");
    }

    @Test
    public void pickedDocumentIsCopiedIntoDownloads() throws Exception {
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is i*7 truncated to a byte, so a copy that drops or reorders bytes fails
            // the array comparison.
            bytes[i] = (byte) (i * 7);
        }
        Uri document = otherAppDocument(bytes);

        PickFileFunction.pickFile(4, "*/*", false, "image/png|application/pdf");
        ShadowActivity.IntentForResult chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent open = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("*/*", open.getType());
        assertArrayEquals(new String[]{"image/png", "application/pdf"},
                open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        answer(chooser, Activity.RESULT_OK, new Intent().setData(document));
        // The copy takes the provider's display name, report.pdf.
        File copy = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertEquals(Collections.singletonList(copy.getAbsolutePath()), lua(4));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cancelledOrEmptyResultAnswersCancelOrError() {
        PickFileFunction.pickFile(5, "*/*", false, null);
        // RESULT_CANCELED answers cancel.
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("cancel"), lua(5));

        PickFileFunction.pickFile(6, "*/*", false, null);
        // RESULT_OK with neither data nor clip data answers error.
        answer(started(), Activity.RESULT_OK, new Intent());
        assertEquals(Collections.singletonList("error"), lua(6));
    }

    @Test
    public void multipleSelectionCopiesThePickedDocument() throws Exception {
        Uri document = otherAppDocument(new byte[]{1, 2, 3});
        File copy = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        PickFileFunction.pickFile(7, "*/*", true, null);
        ShadowActivity.IntentForResult chooser = started();
        Intent open = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // true asks the picker to allow several documents.
        assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        answer(chooser, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(Collections.singletonList(copy.getAbsolutePath()), lua(7));

        // Several documents come as ClipData; the one path Lua takes is the first one's.
        PickFileFunction.pickFile(8, "*/*", true, null);
        // The first item is doc1 and the second is the remote one. Only the first is copied and
        // answered, so the remote item causes no error.
        ClipData several = ClipData.newRawUri(null, document);
        several.addItem(new ClipData.Item(DocumentsContract.buildDocumentUri(AUTHORITY, "remote")));
        Intent result = new Intent();
        result.setClipData(several);
        answer(started(), Activity.RESULT_OK, result);
        assertEquals(Collections.singletonList(copy.getAbsolutePath()), lua(8));
    }

    @Test
    public void documentThatCannotBeCopiedAnswersError() throws Exception {
        Uri document = otherAppDocument(new byte[]{1, 2, 3});
        PickFileFunction.pickFile(9, "*/*", false, null);
        answer(started(), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(AUTHORITY, "remote")));
        assertEquals(Collections.singletonList("error"), lua(9));

        // With the external files dir unmounted there is nowhere to copy to, so even doc1 answers
        // error.
        ShadowEnvironment.setExternalStorageState(activity.getExternalFilesDir(null), Environment.MEDIA_UNMOUNTED);
        PickFileFunction.pickFile(10, "*/*", false, null);
        answer(started(), Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(Collections.singletonList("error"), lua(10));
    }
}
