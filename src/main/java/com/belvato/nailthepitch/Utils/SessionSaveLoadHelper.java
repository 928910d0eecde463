package com.belvato.nailthepitch.Utils;

import com.belvato.nailthepitch.Model.SessionModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * At this time, there are 3 types of sessions: legacy, ntpv1 and ntpsession, from old to new.
 */
public class SessionSaveLoadHelper {
    /**
     * Written into every manifest and used as the upper bound when loading. Raising it makes newly
     * saved files load as UNSUPPORTED_VERSION wherever this constant is still lower.
     */
    public static final int LATEST_SUPPORTED_VERSION = 2;

    public static final String SESSION_FILE_EXT = ".ntpsession";
    // Extensions used in old versions of the App
    // TODO: [App](eventually drop support for legacy and these variables?)
    public static final String LEGACY_SESSION_AUDIO_FILE_EXT = ".audio",
                               LEGACY_SESSION_DATA_FILE_EXT = ".ntpv1";
    public static final String MANIFEST_JSON_TYPE = "ntpsession";
    public static final String MANIFEST_JSON = "manifest.json";

    /**
     * Writes one file as a single entry. The caller owns zipOut and closes it.
     */
    private static void addFileToZip(File fileToZip, ZipOutputStream zipOut) throws IOException {
        // These files are already heavily compressed, no need to compress further.
        zipOut.setLevel(ZipEntry.STORED);

        try (FileInputStream fis = new FileInputStream(fileToZip)) {
            // Entries are stored flat under the bare file name. The manifest's "recording" field
            // holds that same name, so the loader finds the audio at currentSessionFolder/<name>.
            // A recording named manifest.json would share the manifest's entry name, and
            // ZipOutputStream rejects a duplicate entry name with a ZipException.
            ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
            zipOut.putNextEntry(zipEntry);
            byte[] buffer = new byte[128 * 1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                zipOut.write(buffer, 0, len);
            }
            zipOut.closeEntry();
        }
    }

    /**
     * This function creates the manifest.json file. The file will be saved inside
     * currentSessionFolder.
     * @param sessionModel The session data being saved.
     * @param audioFileNameExcludingPath The name of the audio file that will be within the zipped
     *                                   ntpsession file, excluding path.
     * @param targetSessionFolder Folder where the manifest.json file will be saved.
     * @return The created manifest file
     * @throws SaveSessionException Path 1: There is lack of disk space
     *                              Path 2: Unexpected error occur
     */
    private static File createManifestJSON(SessionModel sessionModel, String audioFileNameExcludingPath,
                                           File targetSessionFolder) throws SaveSessionException {
        // Input checks
        if (sessionModel == null || audioFileNameExcludingPath == null ||
                audioFileNameExcludingPath.isEmpty() || targetSessionFolder == null) {
            throw new SaveSessionException(SaveSessionExceptionType.UNEXPECTED_ERROR,
                    "sessionModel or targetSessionFolder is null");
        }
        if (!targetSessionFolder.exists() || !targetSessionFolder.isDirectory()) {
            throw new SaveSessionException(SaveSessionExceptionType.UNEXPECTED_ERROR,
                    "currentSessionFolder does not exist");
        }

        // Delete any existing manifest.json file in currentSessionFolder
        File f = new File(targetSessionFolder, MANIFEST_JSON);
        // A manifest that cannot be removed stops the save before anything is written.
        if (f.exists()) {
            boolean success = f.delete();

            if (!success) {
                throw new SaveSessionException(SaveSessionExceptionType.UNEXPECTED_ERROR,
                        "Failed to clean up " + MANIFEST_JSON + " file currently " +
                                "exists in currentSessionFolder.");
            }
        }

        // Convert timestamp from milliseconds to seconds
        ArrayList<Float> convertedTimestamp = new ArrayList<>();
        // Stored as float seconds, e.g. 1500 ms becomes 1.5. parseManifestJSON multiplies by 1000
        // and rounds to get the milliseconds back.
        for (int i = 0; i < sessionModel.pitchDataTimestamp.size(); i++) {
            convertedTimestamp.add(sessionModel.pitchDataTimestamp.get(i) / 1000f);
        }

        // Create a Map to hold the values
        Map<String, Object> mapData = new LinkedHashMap<>();
        // LinkedHashMap keeps these keys in insertion order in the JSON. Keys and the type value
        // must match what parseManifestJSON reads. "pitchData" and "timestamps" must be the same
        // length, or the load is rejected.
        mapData.put("version", LATEST_SUPPORTED_VERSION);
        mapData.put("type", MANIFEST_JSON_TYPE);
        mapData.put("recording", audioFileNameExcludingPath);
        mapData.put("pitchData", sessionModel.pitchData);
        mapData.put("timestamps", convertedTimestamp);

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String mapAsJSON = gson.toJson(mapData);

        // This FileWriter and the FileReader in parseManifestJSON both use the platform default
        // charset.
        try (FileWriter writer = new FileWriter(f)) {
            writer.write(mapAsJSON);
            writer.flush();
        } catch (IOException e) {
            // Removes a partly written manifest. The delete result is ignored because the write
            // failure is what gets reported.
            f.delete();
            if (FolderAndDiskHelper.ioExceptionCausedByNoDiskSpace(e)) {
                throw new SaveSessionException(SaveSessionExceptionType.FAILED_DUE_TO_LACK_OF_SPACE,
                        "Failed to write " + MANIFEST_JSON + " file to disk");
            } else {
                throw new SaveSessionException(SaveSessionExceptionType.UNEXPECTED_ERROR,
                        "Failed to write " + MANIFEST_JSON + " file to disk");
            }
        }
        return f;
    }

    /**
     * Removes every form a session can take: the legacy .audio and .ntpv1 files in audioFolder and
     * the .ntpsession file in sessionFolder. Missing files are skipped, and failed deletes are not
     * reported.
     */
    public static void deleteSessionIn(String sessionName, File sessionFolder, File audioFolder) {
        // Delete legacy audio file if it exist
        File legacy_audioFile = new File(audioFolder, sessionName + LEGACY_SESSION_AUDIO_FILE_EXT);
        if (legacy_audioFile.exists()) {
            legacy_audioFile.delete();
        }

        // Delete ntpv1 session file if it exist
        File ntpv1_SessionFile = new File(audioFolder, sessionName + LEGACY_SESSION_DATA_FILE_EXT);
        if (ntpv1_SessionFile.exists()) {
            ntpv1_SessionFile.delete();
        }

        // Delete the target session file
        File f = new File(sessionFolder, sessionName + SESSION_FILE_EXT);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * This function looks inside audioFolder for a legacy audio file.
     *
     * @param sessionName Name of the session excluding extension.
     * @param audioFolder Folder to search in.
     * @return The legacy audio file or null.
     */
    public static File getLegacySessionAudioFile(String sessionName, File audioFolder) {
        File f = new File(audioFolder, sessionName + LEGACY_SESSION_AUDIO_FILE_EXT);
        if (f.exists() && f.isFile()) {
            return f;
        }
        return null;
    }

    /**
     * This function looks inside audioFolder for a legacy data file.
     *
     * @param sessionName Name of the session excluding extension.
     * @param audioFolder Folder to search in.
     * @return The legacy data file or null.
     */
    public static File getLegacySessionDataFile(String sessionName, File audioFolder) {
        File f = new File(audioFolder, sessionName + LEGACY_SESSION_DATA_FILE_EXT);
        if (f.exists() && f.isFile()) {
            return f;
        }
        return null;
    }

    /**
     * This function looks inside sessionFolder for a session file.
     *
     * @param sessionName Name of the session excluding extension.
     * @param sessionFolder Folder containing session files.
     * @return The session file or null.
     */
    public static File getSessionFile(String sessionName, File sessionFolder) {
        File f = new File(sessionFolder, sessionName + SESSION_FILE_EXT);
        if (f.exists() && f.isFile()) {
            return f;
        }
        return null;
    }

    /**
     * This function returns the list of sessions in sessionFolder. Both names of session files
     * and legacy session files will be used to generate the final list. The list will not contain
     * duplicates. The final list is not ordered.
     * @param sessionFolder Folder containing session files.
     * @param audioFolder Folder containing legacy audio files.
     * @return ArrayList of session names. The file extension is stripped away.
     */
    public static ArrayList<String> getSessionNamesIn(File sessionFolder, File audioFolder) {
        // A null, missing or non-directory folder contributes no names, so two such folders give
        // an empty list.
        ArrayList<String> sessionNames = new ArrayList<>();
        File[] sessionFiles = sessionFolder != null && sessionFolder.exists() &&
                sessionFolder.isDirectory() ? sessionFolder.listFiles() : null;
        if (sessionFiles != null) {
            for (File sessionFile : sessionFiles) {
                String s = sessionFile.getName();
                if (s.endsWith(SESSION_FILE_EXT)) {
                    sessionNames.add(s.substring(0, s.length() - SESSION_FILE_EXT.length()));
                }
            }
        }
        // Include sessions files from legacy audioFolder
        File[] audioFiles = audioFolder != null && audioFolder.exists() &&
                audioFolder.isDirectory() ? audioFolder.listFiles() : null;
        if (audioFiles != null) {
            for (File audioFile : audioFiles) {
                String s = audioFile.getName();

                // Legacy sessions are listed by their .audio file only, so a lone .ntpv1 file
                // produces no name. A name already found as .ntpsession is not added twice.
                if (s.endsWith(LEGACY_SESSION_AUDIO_FILE_EXT)) {
                    String file_excludingExtension = s.substring(0,
                            s.length() - LEGACY_SESSION_AUDIO_FILE_EXT.length());
                    if (!sessionNames.contains(file_excludingExtension)) {
                        sessionNames.add(file_excludingExtension);
                    }
                }
            }
        }
        return sessionNames;
    }

    /**
     * The date is year-month-day in the default time zone. A second session on the same day gets
     * "_2", then "_3", through getUniqueSessionName.
     */
    public static String getUniqueDefaultSessionName(File sessionFolder, File audioFolder) {
        // Default session name is date plus numbers to guarantee uniqueness.
        // We avoid seconds when getting the current time, so it's more concise.
        String sessionName = "Session_" +
                new SimpleDateFormat("yyyy-MM-dd") .format(new Date());

        return getUniqueSessionName(sessionName, sessionFolder, audioFolder);
    }

    public static String getUniqueSessionName(String baseName, File sessionFolder, File audioFolder) {
        if (!isSessionNameTaken(baseName, sessionFolder, audioFolder)) {
            return baseName;
        }

        // Add a numerical value at the end until we find an unused name.
        int n = 2;
        // Suffixes start at 2, giving base, base_2, base_3 and so on.
        String sessionName = baseName + "_" + n;
        boolean nameTaken = true;

        while (nameTaken) {
            nameTaken = isSessionNameTaken(sessionName, sessionFolder, audioFolder);

            if (nameTaken) {
                n++;
                sessionName = baseName + "_" + n;
            }
        }

        return sessionName;
    }

    /**
     * Checks the same two sources that getSessionNamesIn lists, so a lone .ntpv1 file does not
     * reserve a name. exists() is also true for a directory with that name.
     */
    public static boolean isSessionNameTaken(String testSessionName, File sessionFolder, File audioFolder) {
        // TODO: [App] add unit test for the different cases
        // Check if session file already exists
        File f = new File(sessionFolder, testSessionName + SESSION_FILE_EXT);
        if (f.exists()) {
            return true;
        }

        // Check if session file already exists on disk (legacy)
        f = new File(audioFolder, testSessionName + LEGACY_SESSION_AUDIO_FILE_EXT);
        if (f.exists()) {
            return true;
        }

        return false;
    }

    /**
     * This function reads a session file (e.g. session.ntpsession) by extracting it into
     * currentSessionFolder, which must be empty. It will also compare the number of
     * timestamps to the number of pitches. If the session has a newer version that is not yet
     * supported, it will throw an exception.
     *
     * @param sessionName Name of the session excluding extension.
     * @param sessionFolder Folder containing session files.
     * @param audioFolder Folder containing legacy audio files. Must not be null.
     * @param currentSessionFolder Empty folder the session file is extracted into.
     * @throws LoadSessionException The inputs are invalid, there is lack of disk space, the
     *                              session file is corrupted (e.g. can not be unzipped,
     *                              is missing 'ntpsession' tag or is missing 'recording' file)
     *                              or the version of the ntpsession file is not yet supported.
     */
    public static SessionModel loadSession(String sessionName, File sessionFolder,
                                           File audioFolder, File currentSessionFolder) throws SessionSaveLoadHelper.LoadSessionException {
        // Input checks
        if (sessionName == null || sessionFolder == null || audioFolder == null ||
                currentSessionFolder == null) {
            throw new SessionSaveLoadHelper.LoadSessionException(
                    SessionSaveLoadHelper.LoadSessionExceptionType.UNEXPECTED_ERROR,
                    "loadSession received invalid inputs.");
        }
        if (!currentSessionFolder.exists() || !currentSessionFolder.isDirectory()) {
            throw new SessionSaveLoadHelper.LoadSessionException(
                    SessionSaveLoadHelper.LoadSessionExceptionType.UNEXPECTED_ERROR,
                    "currentSessionFolder does not exist.");
        }

        // Extract the entries from ntpsession file into currentSessionFolder
        File[] files = currentSessionFolder.listFiles();
        // A null listing is treated as empty. Files extracted before a later failure are not
        // removed here, so the folder has to be emptied again before another load.
        if (files != null && files.length > 0) {
            // SessionModel uses files in currentSessionFolder. We don't want to mix files from
            // the previous session with this one.
            throw new SessionSaveLoadHelper.LoadSessionException(
                    SessionSaveLoadHelper.LoadSessionExceptionType.UNEXPECTED_ERROR,
                    "currentSessionFolder is not empty.");
        }

        File sessionFile = new File(sessionFolder, sessionName + SESSION_FILE_EXT);
        if (!sessionFile.exists() || !sessionFile.isFile()) {
            throw new SessionSaveLoadHelper.LoadSessionException(
                    SessionSaveLoadHelper.LoadSessionExceptionType.UNEXPECTED_ERROR,
                    "Can't fine session in sessionsFolder.");
        }

        try {
            unzip(sessionFile, currentSessionFolder);
        } catch (IOException e) {
            if (FolderAndDiskHelper.ioExceptionCausedByNoDiskSpace(e)) {
                throw new SessionSaveLoadHelper.LoadSessionException(
                        SessionSaveLoadHelper.LoadSessionExceptionType.FAILED_DUE_TO_LACK_OF_SPACE,
                        "Failed to unzip the " + MANIFEST_JSON_TYPE + " file.");
            } else {
                // This also covers entries that unzip rejects for resolving outside
                // currentSessionFolder, as well as read errors in the archive.
                throw new SessionSaveLoadHelper.LoadSessionException(
                        SessionSaveLoadHelper.LoadSessionExceptionType.CORRUPTED_SESSION_FILE,
                        "Failed to unzip the " + MANIFEST_JSON_TYPE + " file.");
            }
        }

        File manifestFile = new File(currentSessionFolder, MANIFEST_JSON);
        if (!manifestFile.exists() || !manifestFile.isFile()) {
            throw new SessionSaveLoadHelper.LoadSessionException(
                    SessionSaveLoadHelper.LoadSessionExceptionType.CORRUPTED_SESSION_FILE,
                    "Session file is missing " + MANIFEST_JSON + ".");
        }

        // Parse the manifest file
        return parseManifestJSON(manifestFile, currentSessionFolder, sessionName);
    }

    private static SessionModel parseManifestJSON(File manifestFile, File sessionFolder,
                                                  String sessionName) throws LoadSessionException {
        Gson gson = new Gson();

        try (FileReader reader = new FileReader(manifestFile)) {
            JsonObject jsonObject = gson.fromJson(reader, JsonObject.class);

            // Check version field
            int version = jsonObject.get("version").getAsInt();
            // While LATEST_SUPPORTED_VERSION is 2, only version 2 gets past this check. Versions 1
            // and below are reported as corrupted, not unsupported. Legacy .audio/.ntpv1 sessions
            // never reach this parser because loadSession only opens .ntpsession files.
            if (version <= 1) {
                // Versions <=1 are not allowed.
                throw new SessionSaveLoadHelper.LoadSessionException(
                        SessionSaveLoadHelper.LoadSessionExceptionType.CORRUPTED_SESSION_FILE,
                        "Invalid version number");
            } else if (version > LATEST_SUPPORTED_VERSION) {
                throw new SessionSaveLoadHelper.LoadSessionException(
                        SessionSaveLoadHelper.LoadSessionExceptionType.UNSUPPORTED_VERSION,
                        "Unsupported " + MANIFEST_JSON_TYPE + " version.");
            }

            // Check type field
            String type = jsonObject.get("type").getAsString();
            if (!type.equals(MANIFEST_JSON_TYPE)) {
                throw new SessionSaveLoadHelper.LoadSessionException(
                        SessionSaveLoadHelper.LoadSessionExceptionType.CORRUPTED_SESSION_FILE,
                        "Invalid type field in " + MANIFEST_JSON);
            }

            // Check if recording is present
            String recordingFileName = jsonObject.get("recording").getAsString();
            // Kept inside the folder that loadSession required to be empty before unzipping,
            // so the recording must have come from this same archive.
            File recordingFile = new File(sessionFolder, recordingFileName);
            if (!recordingFile.getCanonicalPath().startsWith(sessionFolder.getCanonicalPath() + File.separator) ||
                    !recordingFile.exists() || !recordingFile.isFile()) {
                throw new SessionSaveLoadHelper.LoadSessionException(
                        SessionSaveLoadHelper.LoadSessionExceptionType.CORRUPTED_SESSION_FILE,
                        "Save file is corrupted. It is missing the recording file.");
            }

            // Get timestamps and pitchData. The timestamps are actually in seconds in the
            // manifest file. We will convert to milliseconds.
            JsonArray timestampsJSONArray = jsonObject.getAsJsonArray("timestamps");
            JsonArray pitchDataJSONArray = jsonObject.getAsJsonArray("pitchData");
            // One TypeToken serves both arrays. A missing array comes back null, and the size()
            // call below then fails and is reported as corrupted.
            Type listType = new TypeToken<ArrayList<Float>>(){}.getType();
            ArrayList<Float> timestamps = gson.fromJson(timestampsJSONArray, listType);
            ArrayList<Float> pitchData = gson.fromJson(pitchDataJSONArray, listType);

            if (timestamps.size() != pitchData.size()) {
                throw new SessionSaveLoadHelper.LoadSessionException(
                        SessionSaveLoadHelper.LoadSessionExceptionType.CORRUPTED_SESSION_FILE,
                        "timestamps and pitchData have different sizes.");
            }

            // Check timestamps for weird content
            float previousTimestamps = Float.NEGATIVE_INFINITY;
            // Timestamps must be non-decreasing, and equal neighbours are allowed. Starting from
            // negative infinity means the first value always passes, even if it is negative.
            for (int i = 0; i < timestamps.size(); i++) {
                if (timestamps.get(i) < previousTimestamps) {
                    throw new SessionSaveLoadHelper.LoadSessionException(
                            SessionSaveLoadHelper.LoadSessionExceptionType.CORRUPTED_SESSION_FILE,
                            "timestamps array contains invalid data");
                }
                previousTimestamps = timestamps.get(i);
            }

            // Convert seconds to milliseconds
            ArrayList<Long> convertedTimestamps = new ArrayList<>();
            for (int i = 0; i < timestamps.size(); i++) {
                // This reverses the save conversion: 1.5f s * 1000 = 1500.0, rounded to 1500 ms.
                // Near 1000 s the float spacing is about 0.00006 s, so rounding still recovers the
                // whole millisecond.
                convertedTimestamps.add((long) Math.round(timestamps.get(i) * 1000));
            }

            // recordingFile points into the extraction folder, so the model relies on those
            // extracted files staying in place.
            return new SessionModel(sessionName, recordingFile, pitchData, convertedTimestamps);
        } catch (Exception e) {
            // Any other failure is reported as CORRUPTED_SESSION_FILE. That covers a missing field
            // (get returns null), a wrong JSON type, malformed JSON and a missing array.
            // Rethrowing as is keeps UNSUPPORTED_VERSION and the specific messages intact.
            if (e instanceof SessionSaveLoadHelper.LoadSessionException) {
                // This is some already handled exception. Pass it along.
                throw (SessionSaveLoadHelper.LoadSessionException)e;
            } else {
                // This is some unexpected exception. Consider file as corrupted
                throw new SessionSaveLoadHelper.LoadSessionException(
                        SessionSaveLoadHelper.LoadSessionExceptionType.CORRUPTED_SESSION_FILE,
                        "Failed to parse " + MANIFEST_JSON + ".");
            }
        }
    }

    /**
     * Saves the session as a zipped ntpsession file in sessionsFolder. If audioFolder is given
     * and the session name is already taken, it fails. Along the way, it will delete
     * manifest.json if it currently exist in currentSessionFolder.
     *
     * @param sessionModel The session being saved.
     * @param currentSessionFolder Folder that was used for the current session (can be either a
     *                             recording folder or a load folder).
     * @param sessionsFolder Folder where the session files are stored.
     * @param audioFolder Folder where the legacy audio files may be stored.
     * @param sessionName Name of the session (excluding extension).
     * @throws SessionSaveLoadHelper.SaveSessionException Path1: There is lack of disk space.
     *                                                    Path2: Unexpected error occurred
     */
    public static void saveSession(SessionModel sessionModel, File currentSessionFolder,
                                   File sessionsFolder, File audioFolder,
                                   String sessionName) throws SessionSaveLoadHelper.SaveSessionException {
        File recordingFile = null;

        // Input checks
        if (sessionModel == null || currentSessionFolder == null || sessionsFolder == null ||
                sessionName == null) {
            throw new SessionSaveLoadHelper.SaveSessionException(
                    SessionSaveLoadHelper.SaveSessionExceptionType.UNEXPECTED_ERROR,
                    "saveSession received invalid inputs.");
        }
        if (!sessionsFolder.exists() || !sessionsFolder.isDirectory()) {
            throw new SessionSaveLoadHelper.SaveSessionException(
                    SessionSaveLoadHelper.SaveSessionExceptionType.UNEXPECTED_ERROR,
                    "sessionsFolder does not exist.");
        }
        if (sessionName.isEmpty() || validateSessionName(sessionName) !=
        SessionSaveLoadHelper.SessionNameValidationResult.VALID) {
            throw new SessionSaveLoadHelper.SaveSessionException(
                    SessionSaveLoadHelper.SaveSessionExceptionType.UNEXPECTED_ERROR,
                    "saveSession received invalid fileName.");
        }
        // With a null audioFolder the name check is skipped. An existing .ntpsession with the same
        // name is then overwritten, since FileOutputStream truncates it.
        if (audioFolder != null) {
            if (isSessionNameTaken(sessionName, sessionsFolder, audioFolder)) {
                throw new SessionSaveLoadHelper.SaveSessionException(SessionSaveLoadHelper.SaveSessionExceptionType.UNEXPECTED_ERROR,
                        "fileName already taken.");
            }
        }

        recordingFile = sessionModel.getRecordingFile();
        if (recordingFile == null || !recordingFile.exists() || !recordingFile.isFile()) {
            throw new SessionSaveLoadHelper.SaveSessionException(
                    SessionSaveLoadHelper.SaveSessionExceptionType.UNEXPECTED_ERROR,
                    "recordingFile does not exist.");
        }

        // Create the manifest file
        File manifestFile = createManifestJSON(sessionModel, recordingFile.getName(),
                currentSessionFolder);

        // Create the ntpsession file from the manifest file and the recording file. If ntpsession file
        // already exists, override it.
        // If writing fails, check if it fails because of disk space stuff and handle
        // appropriately at the caller level.
        File f = new File(sessionsFolder, sessionName + SESSION_FILE_EXT);

        // Resources close in reverse order, so zipOut closes first and writes the zip's central
        // directory. A failure at that point also lands in the catch below.
        try (FileOutputStream fos = new FileOutputStream(f);
             BufferedOutputStream bos = new BufferedOutputStream(fos, 1024 * 1024);
             ZipOutputStream zipOut = new ZipOutputStream(bos)) {
            addFileToZip(manifestFile, zipOut);
            addFileToZip(recordingFile, zipOut);
        } catch (IOException e) {
            // On failure both the manifest and the partial zip are removed. On success the
            // manifest stays in currentSessionFolder, and the next save deletes and rewrites it.
            manifestFile.delete();
            f.delete();
            if (FolderAndDiskHelper.ioExceptionCausedByNoDiskSpace(e)) {
                throw new SessionSaveLoadHelper.SaveSessionException(
                        SessionSaveLoadHelper.SaveSessionExceptionType.FAILED_DUE_TO_LACK_OF_SPACE,
                        "Failed to create zip");
            } else {
                throw new SessionSaveLoadHelper.SaveSessionException(
                        SessionSaveLoadHelper.SaveSessionExceptionType.UNEXPECTED_ERROR,
                        "Failed to create zip");
            }
        }
    }

    private static void unzip(File zipFile, File destDir) throws IOException {
        byte[] buffer = new byte[1024 * 16];
        // The trailing separator makes the prefix check exact: with destDir "/data/s", an entry
        // resolving to "/data/s2/x" would pass startsWith("/data/s") but fails against "/data/s/".
        // Canonical paths resolve ".." segments before the comparison.
        String destDirPath = destDir.getCanonicalPath() + File.separator;

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                File newFile = new File(destDir, entry.getName());
                // Reject entries that would be written outside destDir
                if (!newFile.getCanonicalPath().startsWith(destDirPath)) {
                    throw new IOException("Zip entry is outside of the target folder.");
                }
                if (entry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // getParentFile is non-null because newFile was built with destDir as its
                    // parent. The mkdirs result is ignored; a folder that cannot be created shows
                    // up as an IOException from FileOutputStream.
                    newFile.getParentFile().mkdirs(); // Create necessary subdirectories
                    try (BufferedOutputStream bos =
                                 new BufferedOutputStream(new FileOutputStream(newFile),
                                                          1024 * 1024)) {
                        int len;
                        // read returns -1 at the end of the current entry, not at the end of the
                        // whole archive.
                        while ((len = zipIn.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                    }
                }
                zipIn.closeEntry();
            }
        }
    }

    /**
     * Each value other than VALID corresponds to exactly one check in validateSessionName.
     */
    public enum SessionNameValidationResult
    {
        VALID, CAN_NOT_BE_EMPTY, CAN_NOT_HAVE_LEADING_TRAILING_SPACES, CONTAIN_ILLEGAL_CHARS,
        CONTAIN_ILLEGAL_WORDS, CAN_NOT_START_OR_END_WITH_DOT, TOO_LONG
    }

    /**
     * This function checks if a potential session name violates any rules.
     * It can also be considered as a session name cleaner while user is inputting text.
     * @param name The potential session name to check.
     * @return An enum value that represents the validity of the given name.
     */
    public static SessionNameValidationResult validateSessionName(String name)
    {
        // First check if the string is empty or null
        if (name == null)
            return SessionNameValidationResult.CAN_NOT_BE_EMPTY;
        // Checks run in this order and the first failure is returned, e.g. " a:" reports
        // leading/trailing spaces rather than the colon.
        if (name.isEmpty()) {
            return SessionNameValidationResult.CAN_NOT_BE_EMPTY;
        }

        // No leading or trailing spaces allowed
        if (!name.trim().equals(name)) {
            // trim() strips every char up to U+0020, so leading or trailing tabs and control chars
            // also end up here.
            return SessionNameValidationResult.CAN_NOT_HAVE_LEADING_TRAILING_SPACES;
        }

        // Dot at start or end is blocked
        if (name.startsWith(".") || name.endsWith(".")) {
            return SessionNameValidationResult.CAN_NOT_START_OR_END_WITH_DOT;
        }

        // Must be compatible with many file systems
        String regex = "[\\\\/:*?\"<>|]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(name);
        boolean containsIllegalCharacters = matcher.find();
        if (containsIllegalCharacters) {
            return SessionNameValidationResult.CONTAIN_ILLEGAL_CHARS;
        }

        // Blocks names reserved on Windows
        String regexToBlockReservedWindowsFilenames = "(?i)^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])$";
        // Matched against the whole name, ignoring case: "con" and "Lpt3" are blocked, but
        // "con.txt" and "COM0" are not.
        pattern = Pattern.compile(regexToBlockReservedWindowsFilenames);
        matcher = pattern.matcher(name);
        boolean containsIllegalWords = matcher.matches();
        if (containsIllegalWords) {
            return SessionNameValidationResult.CONTAIN_ILLEGAL_WORDS;
        }

        // Limit to 200 chars
        if (name.length() > 200) {
            // Length is checked last, so a long name that also breaks another rule reports that
            // rule instead. The limit counts UTF-16 chars and excludes the 11-char ".ntpsession"
            // extension.
            return SessionNameValidationResult.TOO_LONG;
        }

        return SessionNameValidationResult.VALID;
    }

    public enum LoadSessionExceptionType
    {
        CORRUPTED_SESSION_FILE, UNSUPPORTED_VERSION, FAILED_DUE_TO_LACK_OF_SPACE, UNEXPECTED_ERROR
    }

    /**
     * Thrown by loadSession. UNEXPECTED_ERROR marks bad inputs or folder state rather than a bad
     * session file.
     */
    public static class LoadSessionException extends Exception
    {
        public final SessionSaveLoadHelper.LoadSessionExceptionType errorType;

        public LoadSessionException(SessionSaveLoadHelper.LoadSessionExceptionType errorType,
                                    String errorMessage) {
            super(errorMessage);
            this.errorType = errorType;

        }
    }

    public enum SaveSessionExceptionType
    {
        FAILED_DUE_TO_LACK_OF_SPACE, UNEXPECTED_ERROR
    }

    /**
     * Thrown by saveSession. Only lack of disk space has its own type; every other failure,
     * including an invalid or taken name, is UNEXPECTED_ERROR.
     */
    public static class SaveSessionException extends Exception
    {
        public final SessionSaveLoadHelper.SaveSessionExceptionType errorType;

        public SaveSessionException(SessionSaveLoadHelper.SaveSessionExceptionType errorType,
                                    String errorMessage) {
            super(errorMessage);
            this.errorType = errorType;

        }
    }
}
