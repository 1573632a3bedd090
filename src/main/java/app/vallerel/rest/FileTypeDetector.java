package app.vallerel.rest;

/**
 * Tells an audio file's type from the ending of its name.
 */
public final class FileTypeDetector {
    public enum FileType {
        FileType_Mp3,
        FileType_ogg,
        FileType_Unknown
    }

    public static FileType detect(String fileName) {
        // The name is lowercased so endings such as .MP3 or .Ogg match too. A null name throws
        // here.
        final String name = fileName.toLowerCase();
        if (name.endsWith(".mp3")) {
            return FileType.FileType_Mp3;
        }
        if (name.endsWith(".ogg")) {
            return FileType.FileType_ogg;
        }
        return FileType.FileType_Unknown;
    }
}
