/*
 * Splits a trimmed string on a multi-character delimiter into a list at construction, then hands
 * tokens out in order through a cursor. The aliases hasMore and next forward to hasMoreTokens and
 * nextToken.
 */
package note;

import java.util.ArrayList;

public class StringTokenizer2 {
    private int index;
    private String emptyToken;
    private ArrayList tokens;
    private String delimiter;
    
    public StringTokenizer2(String s, String delim){
        parse(s, delim);
    }
    
    private void parse(String source, String delim){
        source = source.trim();
        emptyToken = "";
        this.delimiter = delim;
        index = -1;
        
        tokens = new ArrayList();
        // An empty source or an empty delimiter leaves no tokens, so hasMoreTokens is false at
        // once.
        if (source.equals("") || delim.length()==0)
            return;
        
        int lastidx = 0;
        int curidx = 0;
        int len = delim.length();
        while (curidx!=-1) { // -1 이 아니면 delimit에 걸린 것!!
            curidx = source.indexOf(delim, lastidx);
            if (curidx != -1) {
                // Adjacent delimiters produce an empty token, but a trailing delimiter adds none.
                // For "a,,b," with ",": "a" is added, then "" at index 2, then "b"; after that
                // lastidx is 5, which equals the length, so nothing more is added.
                if (curidx == lastidx)
                    tokens.add(emptyToken);
                else
                    tokens.add(source.substring(lastidx, curidx));
            } else {
                if (source.length()> lastidx)
                    tokens.add(source.substring(lastidx));
                return;
            }
            lastidx= curidx+len;
        }
    }
    
    public boolean hasMoreTokens() {
        return ( (tokens.size() > index+1) ? true : false);
    }
    
    public boolean hasMore() {
        return hasMoreTokens();
    }
    
    public String nextToken() {
        // Once every token has been returned, further calls give "" and leave index unchanged.
        return ( hasMoreTokens() ? (String)tokens.get(++index) : emptyToken );
    }
    public String next() {
        return nextToken();
    }
}
