/*
 * Passes the template and value map to HttpPoster.post with a null third argument and returns its
 * result.
 */
package app.level;

import java.util.Map;

import org.test.flashtest.util.HttpPoster;

public class TemplateFiller {

    public String fillTemplate(String template, Map map) {
        HttpPoster httpPoster = new HttpPoster();
        return httpPoster.post(template, map, null);
    }
}
