package app.watermark;

/**
 * Thrown when a watermark timetable response cannot be turned into cues.
 */
public class SubtitleParseException extends Exception {

    public SubtitleParseException(String message) {
        super(message);
    }
}
