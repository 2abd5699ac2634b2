package chardet;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the charset of a text sample with juniversalchardet. feed takes the sample; the result
 * then names the charset, or null when the sample is too short or plain ASCII.
 */
public class ChardetDetector {

    public static class Result {
        private final String charset;

        Result(String charset) {
            this.charset = charset;
        }

        public String getCharset() {
            return charset;
        }
    }

    private final UniversalDetector detector = new UniversalDetector(null);

    public void feed(byte[] data, int length) {
        detector.handleData(data, 0, length);
        detector.dataEnd();
    }

    public Result getResult() {
        return new Result(detector.getDetectedCharset());
    }
}
