package org.brinomex.cocoslib.core.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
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
    static final String AUTHORITY = "org.example.otherapp.documents";

    /** Another app's document provider: one document, report.pdf, kept in that app's folder. */
    public static class OtherAppDocuments extends DocumentsProvider {
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
            if (!"doc1".equals(documentId)) {
                throw new FileNotFoundException(documentId);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId);
            row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.getName());
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, "application/pdf");
            row.add("_data", file.getAbsolutePath());
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            return new MatrixCursor(projection);
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(activity.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    }

    /** The chooser the pick started, as Lua's activity sees it. */
    private ShadowActivity.IntentForResult started() {
        idleFor(50);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        idleFor(50);
    }

    @Test
    public void pickedDocumentIsCopiedIntoDownloads() throws Exception {
        File otherApp = Files.createTempDirectory("otherapp").toFile();
        OtherAppDocuments.file = new File(otherApp, "report.pdf");
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        Files.write(OtherAppDocuments.file.toPath(), bytes);
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = "org.example.otherapp";
        info.name = OtherAppDocuments.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(OtherAppDocuments.class).create(info);

        PickFileFunction.pickFile(4, "*/*", false, "image/png|application/pdf");
        ShadowActivity.IntentForResult chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent open = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("*/*", open.getType());
        assertArrayEquals(new String[]{"image/png", "application/pdf"},
                open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        answer(chooser, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(AUTHORITY, "doc1")));
        File copy = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertEquals(Collections.singletonList(copy.getAbsolutePath()), lua(4));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cancelledOrEmptyResultAnswersCancelOrError() {
        PickFileFunction.pickFile(5, "*/*", false, null);
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("cancel"), lua(5));

        PickFileFunction.pickFile(6, "*/*", false, null);
        answer(started(), Activity.RESULT_OK, new Intent());
        assertEquals(Collections.singletonList("error"), lua(6));
    }
}
