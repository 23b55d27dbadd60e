// Stand-in Jira: the i18n resources of the loaded plug-in (and a few Jira keys), read from the classpath.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public final class I18n {
    private static final Properties TEXTS = new Properties();

    private I18n() { }

    /** Loads a properties resource (e.g. the plug-in's i18n resource named in its descriptor). */
    public static synchronized void load(String resource) {
        try (InputStream in = I18n.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) TEXTS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    public static String text(String key, Object... args) {
        String pattern = TEXTS.getProperty(key);
        if (pattern == null) return key;
        return args.length == 0 ? pattern : new MessageFormat(pattern.replace("'", "''")).format(args);
    }
}
