package org.lordevia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

public interface SubtitleParser
{
    /**
     * Matches the filename extension of the target file
     */
    Pattern EXTENSION_PATTERN = Pattern.compile("[^\\.]+$");

    /**
     * Matches a number preceded by at least two whitespace characters and
     * followed by whitespace
     */
    Pattern SPACED_INDEX_PATTERN = Pattern.compile("\\s{2,}\\d+\\s+");

    /**
     * Matches the timing fragment in SubRip captions, 
     */
    Pattern SRT_TIMING_PATTERN = Pattern.compile("(\\d{2}:\\d{2}:\\d{2},\\d{1,3})\\s+-->\\s+(\\d{2}:\\d{2}:\\d{2},\\d{1,3})\\s+(.+)", Pattern.DOTALL);
    
    /**
     * Matches each paragraph block contained under the sync element in the 
     * SAMI language, in groups the declared time offset and associated caption
     * paragraph respectively
     */
    Pattern SMI_START_PATTERN = Pattern.compile("start=['\"]?(\\d+)['\"]?\\s*[^>]*>\\s*(.*)\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);    

    /**
     * Recognises any token resembling an HTML line-break in SAMI caption 
     * segments
     */
    Pattern BR_TAG_PATTERN = Pattern.compile("<br[^>]*/?>", Pattern.CASE_INSENSITIVE);    

    /**
     * Detects individual occurrences of HTML tags
     */
    Pattern HTML_TAG_PATTERN = Pattern.compile("</?\\w+\\s*[^>]*\\s*/?>");

    /**
     * Matches the opening of a SAMI sync element
     */
    Pattern SMI_SYNC_PATTERN = Pattern.compile("\\s*<sync\\s+", Pattern.CASE_INSENSITIVE);

    /**
     * Matches HTML comments.
     */
    Pattern HTML_COMMENT_PATTERN = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    /**
     * Matches a line feed.
     */
    Pattern NEWLINE_PATTERN = Pattern.compile("\\n");

    /**
     * Matches a line feed followed by whitespace.
     */
    Pattern NEWLINE_INDENT_PATTERN = Pattern.compile("\\n\\s+");

    /**
     * Matches whitespace followed by a line feed.
     */
    Pattern TRAILING_SPACE_PATTERN = Pattern.compile("\\s+\\n");

    Pattern CHARACTER_RUN_PATTERN = Pattern.compile("[\ufffd\ufffd\ufffd  ]+");

    /**
     * Supported subtitle formats and their numeric codes.
     */    
    static enum SubtitleFormat {
    	
    	SMI(0),SRT(1),VTT(2);
    	
    	int code;
    	
    	SubtitleFormat(int code) {
        	this.code = code;
        }
        public static SubtitleFormat fromCode(int code) {
            for(SubtitleFormat codeName : values()) {
                if (codeName.code == code) {
                	return codeName;
                }
            }
            return null;
        }
    };

    /**
     * Matches SAMI and SubRip file extensions.
     */
    static final Pattern SUBTITLE_FILE_PATTERN = Pattern.compile("\\.(sa?mi|srt)$", Pattern.CASE_INSENSITIVE);

    /**
     * Matches the WebVTT header line.
     */
    Pattern WEBVTT_HEADER_PATTERN = Pattern.compile("^\\uFEFF?WEBVTT((\\u0020|\\u0009)*)$?", Pattern.CASE_INSENSITIVE);

    /**
     * Matches a WebVTT cue timing with hours, followed by the cue text.
     */
    Pattern VTT_TIMING_PATTERN = Pattern.compile("(\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3})\\s+-->\\s+(\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3})\\s+(.+)", Pattern.DOTALL);

    /**
     * Matches a WebVTT cue timing without hours, followed by the cue text.
     */
    Pattern VTT_SHORT_TIMING_PATTERN = Pattern.compile("(\\d{2}:\\d{2}\\.\\d{1,3})\\s+-->\\s+(\\d{2}:\\d{2}\\.\\d{1,3})\\s+(.+)", Pattern.DOTALL);

    /**
     * Matches a WebVTT NOTE block.
     */
    Pattern VTT_NOTE_PATTERN = Pattern.compile("^NOTE(( |\\t).*)?$", Pattern.DOTALL);

    /**
     * Shared queue instance.
     */
    ArrayDeque pendingLines = new ArrayDeque<String>();
    
    /**
     * Returns the queue held by this parser.
     */
    ArrayDeque getLines(); 
    
    /**
     * Parses subtitles from the given stream using the given encoding.
     */
    boolean parse(InputStream content,String encoding) throws IOException;
    
    /**
     * Converts the given entries into the output file using the given encoding.
     */
    File convert(String encoding,File output,ArrayDeque pending) throws IOException;

}
