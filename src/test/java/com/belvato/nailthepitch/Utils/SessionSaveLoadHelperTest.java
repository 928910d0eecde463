/*
 * Checks SessionSaveLoadHelper's static rules against real files in a TemporaryFolder. It covers
 * which result each kind of bad name yields, and how a dated default name skips names already used
 * by current or legacy sessions. It also checks that loadSession rejects a zip whose entry or
 * manifest points outside the session, reporting it as a corrupted file.
 */
package com.belvato.nailthepitch.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvato.nailthepitch.Utils.SessionSaveLoadHelper.SessionNameValidationResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The rules that saving and loading rest on: name validation, unique names, files kept inside the session.
 */
public class SessionSaveLoadHelperTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so the sessions, audio and
     * current folders start empty.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void eachNameRuleHasItsOwnResult() {
        assertEquals(SessionNameValidationResult.VALID, SessionSaveLoadHelper.validateSessionName("Take 1.v2"));
        assertEquals(SessionNameValidationResult.CAN_NOT_BE_EMPTY, SessionSaveLoadHelper.validateSessionName(""));
        assertEquals(SessionNameValidationResult.CAN_NOT_BE_EMPTY, SessionSaveLoadHelper.validateSessionName(null));
        // This name also holds an illegal colon; the space rule wins, so spaces are checked before
        // characters.
        assertEquals(SessionNameValidationResult.CAN_NOT_HAVE_LEADING_TRAILING_SPACES, SessionSaveLoadHelper.validateSessionName(" a:"));
        assertEquals(SessionNameValidationResult.CAN_NOT_START_OR_END_WITH_DOT, SessionSaveLoadHelper.validateSessionName(".hidden"));
        assertEquals(SessionNameValidationResult.CONTAIN_ILLEGAL_CHARS, SessionSaveLoadHelper.validateSessionName("a/b"));
        // Reserved words match without regard to case and only as the whole name, since con.txt
        // below passes.
        assertEquals(SessionNameValidationResult.CONTAIN_ILLEGAL_WORDS, SessionSaveLoadHelper.validateSessionName("Lpt3"));
        assertEquals(SessionNameValidationResult.VALID, SessionSaveLoadHelper.validateSessionName("con.txt"));
        // Builds a run of 201 'x' characters by replacing the NUL chars of a fresh array.
        assertEquals(SessionNameValidationResult.TOO_LONG, SessionSaveLoadHelper.validateSessionName(new String(new char[201]).replace('\0', 'x')));
    }

    @Test
    public void defaultNamesAreDatedAndSkipTakenSessionsOfBothKinds() throws Exception {
        File sessions = temporaryFolder.newFolder("sessions");
        File audio = temporaryFolder.newFolder("audio");
        String today = "Session_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // With both folders empty, the plain dated name is free.
        assertEquals(today, SessionSaveLoadHelper.getUniqueDefaultSessionName(sessions, audio));

        new File(sessions, today + SessionSaveLoadHelper.SESSION_FILE_EXT).createNewFile();
        new File(audio, today + "_2" + SessionSaveLoadHelper.LEGACY_SESSION_AUDIO_FILE_EXT).createNewFile();
        // A lone legacy data file does not take a name.
        new File(audio, today + "_3" + SessionSaveLoadHelper.LEGACY_SESSION_DATA_FILE_EXT).createNewFile();
        // The bare name and _2 are taken by a session file and a legacy audio file, so _3 is next.
        assertEquals(today + "_3", SessionSaveLoadHelper.getUniqueDefaultSessionName(sessions, audio));
        assertTrue(SessionSaveLoadHelper.isSessionNameTaken(today + "_2", sessions, audio));
    }

    @Test
    public void anEntryOrARecordingOutsideTheSessionIsRejectedAsCorrupted() throws Exception {
        File sessions = temporaryFolder.newFolder("sessions");
        File audio = temporaryFolder.newFolder("audio");
        File current = temporaryFolder.newFolder("current");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sessions, "evil.ntpsession")))) {
            // Resolved against current, this path lands in a sibling folder, current2, under the
            // temporary root.
            zip.putNextEntry(new ZipEntry("../current2/escaped.txt"));
            zip.write(1);
            zip.closeEntry();
        }
        try {
            // Loaded by name without the extension; the helper finds evil.ntpsession in the
            // sessions folder.
            SessionSaveLoadHelper.loadSession("evil", sessions, audio, current);
            fail();
        } catch (SessionSaveLoadHelper.LoadSessionException e) {
            assertEquals(SessionSaveLoadHelper.LoadSessionExceptionType.CORRUPTED_SESSION_FILE, e.errorType);
        }
        // Rejection must come before the entry is written, or the escaped file would exist.
        assertFalse(new File(temporaryFolder.getRoot(), "current2/escaped.txt").exists());

        // A manifest may not name a recording outside the session either.
        temporaryFolder.newFile("outside.pcm");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sessions, "pointer.ntpsession")))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            // The recording file does exist at the temporary root, so the rejection rests on the
            // path leaving the session, not on a missing file.
            zip.write("{\"version\": 2, \"type\": \"ntpsession\", \"recording\": \"../outside.pcm\", \"pitchData\": [], \"timestamps\": []}".getBytes());
            zip.closeEntry();
        }
        // A new current folder keeps the first case's leftovers out of this one.
        File empty = temporaryFolder.newFolder("current3");
        try {
            SessionSaveLoadHelper.loadSession("pointer", sessions, audio, empty);
            fail();
        } catch (SessionSaveLoadHelper.LoadSessionException e) {
            assertEquals(SessionSaveLoadHelper.LoadSessionExceptionType.CORRUPTED_SESSION_FILE, e.errorType);
        }
    }
}
