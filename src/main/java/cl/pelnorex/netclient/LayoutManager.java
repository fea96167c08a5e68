package cl.pelnorex.netclient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * LayoutManager manages client instances of the {@link Layout} class by caching Layout
 * objects by name. When a layout name is passed to the {@link #getLayout} method, the
 * LayoutManager checks if the Layout has already been loaded and, if it has, it returns the
 * requested instance. If the instance has not been loaded, it loads it, caches it, and
 * returns it.
 * <P>
 * A LayoutManager loads Layout objects from two possible sources: a specified URL or an
 * ECUSER transaction. The source is determined by the URI passed to its constructor method
 * as a String. If that URI starts with "ecuser:", then an ECUSER transaction is initiated;
 * otherwise, a URL connection is opened.
 * <P>
 * In order to use an ECUSER transaction, the LayoutManager must be associated with the
 * Transport named by the Host component of the ECUSER URI.
 * <P>
 * The URI must contain a "*" placeholder or end with a forward or backward slash, in which
 * case "*.asp" is appended to it. Layout names are converted to lowercase before being used
 * to build the layout URL.
 */
public final class LayoutManager {

    /**
     * Keys are layout names passed through MessageCodec.normalize, so lookups and stores made with
     * different spellings of the same name land on one entry.
     */
    private final ConcurrentHashMap<String,Layout> layouts;

    private Transport channel;
    private final Layout ecuLayout;
    private final String ecuHost;
    private final String uri;

    /**
     * <b>Constructor method</b><br>
     * Constructs a new LayoutManager object from an URI String.
     *
     * @param uri An URI String.
     * @throws IllegalArgumentException The URI string is missing the '*' placeholder, or an
     *         ECUSER URI has no host name.
     * @throws NullPointerException The passed URI string is null or empty.
     */
    public LayoutManager(final String uri) {

        if ((uri == null) || uri.isEmpty())
            throw new NullPointerException("URI is null or empty");

        Layout ecuLayout = null;
        String ecuHost = null;
        String tmp = uri;

        if (tmp.indexOf('*') < 0) {
            char c;
            int n = tmp.length() - 1;
            if (((c = tmp.charAt(n)) != '/') && (c != '\\')) {
                throw new IllegalArgumentException("URI is missing the '*' placeholder");
            } else {
                tmp += "*.asp";
            }
        }

        if (tmp.startsWith("ecuser:")) {

            try {
                // The host is normalized so that setChannel can match it against a Transport name.
                ecuHost = MessageCodec.normalize(new URI(tmp).getHost());
            } catch (URISyntaxException ex) {
                throw new IllegalArgumentException(ex.getMessage());
            }

            if (ecuHost == null)
                throw new IllegalArgumentException("ECUSER URI requires a host name");

            Layout layout = ecuLayout = new Layout("ECU-COM");

            layout.addField(LayoutField.TEXT,    "TIPO",        2,    0,  null);
            layout.addField(LayoutField.TEXT,    "NOMBRE",      10,   0,  null);
            layout.addField(LayoutField.TEXT,    "CODIGO",      2,    0,  null);
            layout.addField(LayoutField.TEXT,    "CHECKSUM",    2,    0,  null);
            layout.addField(LayoutField.NUMERIC, "TOTAL-SEGM",  2,    0,  null);
            layout.addField(LayoutField.NUMERIC, "NRO-SEGM",    2,    0,  null);
            layout.addField(LayoutField.TEXT,    "INFORMACIO",  1,    0,  null);
            layout.addField(LayoutField.NUMERIC, "LRG-SEGM",    4,    0,  null);
            // Field order here defines the record layout of ECUSER replies, so do not reorder it.
            layout.addField(LayoutField.LIST,    "INFO",        2000, 20, null);
            layout.addField(LayoutField.TEXT,    "LBX-DATA",    100,  0,  null);
            layout.addField(LayoutField.LISTEND, "INFO",        2000, 0,  null);
            layout.complete("?a");
        }

        this.layouts = new ConcurrentHashMap<>(100);
        this.ecuHost = ecuHost;
        this.ecuLayout = ecuLayout;
        this.channel = null;

        this.uri = tmp;
    }

    /**
     * <b>Accessor method</b><br>
     * Returns the URI of this LayoutManager.
     *
     * @return An URI String.
     */
    public final String getURI() {
        return uri;
    }

    /**
     * <b>Iterator method</b><br>
     * Returns an Iterator that returns cached Layout objects.
     *
     * @return An Iterator object.
     */
    public final Iterator<Layout> iterator() {
        return Collections.unmodifiableCollection(layouts.values()).iterator();
    }

    /**
     * <b>Cleaner method</b><br>
     * Clears all the loaded Layout objects from the cache.
     */
    public final void clear() {
        layouts.clear();
    }

    /**
     * <b>Cache method</b><br>
     * Stores a Layout object in the LayoutManager cache.
     *
     * @param layout A complete Layout object.
     * @return The previously cached Layout object, if any.
     * @throws NullPointerException The passed Layout is null.
     * @throws IllegalArgumentException The passed Layout has not yet been completed.
     */
    public final Layout putLayout(final Layout layout) {
        if (layout == null)
            throw new NullPointerException("layout is null");
        else if (!layout.isComplete())
            throw new IllegalArgumentException("layout is not complete");
        String key = MessageCodec.normalize(layout.getName());
        return layouts.put(key, layout);
    }

    /**
     * <b>Accessor method</b><br>
     * Returns a Layout object by name.
     *
     * @param name A Layout name String.
     * @return A Layout object.
     * @throws NetException An error occurred while loading the layout.
     * @throws NullPointerException The layout name is null or empty.
     */
    public final Layout getLayout(final String name) {

        if ((name == null) || name.isEmpty())
            throw new NullPointerException("Layout name is null or empty");

        Layout layout;
        String key = MessageCodec.normalize(name);

        if ((layout = layouts.get(key)) != null) {
            return layout;
        } else {
            layout = new Layout();
        }

        if (ecuHost == null) {
            layout.compile(loadLayoutFromUrl(name));
        } else {
            // The built-in ECU-COM layout is served without a transaction; the key is compared in
            // its normalized form.
            if (!key.equals("ECU_COM"))
                layout.compileEcu(loadLayoutFromEcuser(name));
            else
                layout = ecuLayout;
        }

        Layout previous;
        // Two threads may load the same layout at once; putIfAbsent keeps the first stored
        // instance, so every caller gets the same object and the other copy is discarded.
        if ((previous = layouts.putIfAbsent(key, layout)) != null)
            layout = previous;

        return layout;
    }

    private String loadLayoutFromUrl(final String name) {
        try {
            // Names are lowercased before being substituted into the URI to build the layout URL.
            String lowercase = MessageCodec.normalize(name).toLowerCase();
            String location = MessageCodec.resolveUrl(uri, lowercase);
            try {
                URL url = new URL(location);
                URLConnection urlc = url.openConnection();
                urlc.setUseCaches(false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                try (InputStream is = urlc.getInputStream()) {
                    int bytesRead;
                    byte[] buffer = new byte[1024];

                    // The body is inflated only when the server declares gzip content encoding;
                    // otherwise the raw bytes are read.
                    if ("gzip".equals(urlc.getContentEncoding())) {
                        try (InputStream gzipInputStream = new GZIPInputStream(is)) {
                            while ((bytesRead = gzipInputStream.read(buffer)) >= 0) {
                                baos.write(buffer, 0, bytesRead);
                            }
                        }
                    } else {
                        while ((bytesRead = is.read(buffer)) >= 0) {
                            baos.write(buffer, 0, bytesRead);
                        }
                    }
                }
                byte[] data = baos.toByteArray();

                // ISO-8859-1 maps each byte to one char, so no byte is lost. Any bytes before the
                // "VR:1.0:" marker are dropped.
                String layout = new String(data, StandardCharsets.ISO_8859_1);
                int i = layout.indexOf("VR:1.0:");
                if (i < 0) {
                    throw new IllegalArgumentException("Invalid layout: " + name);
                } else {
                    return layout.substring(i);
                }
            } catch (Exception e) {
                throw new NetException("Could not load layout " + name + " from URL " + location, e);
            }
        }
        catch (Throwable e) {
            // Anything that escapes is rethrown unchanged and unchecked, without further wrapping.
            throw sneakyThrow(e);
        }
    }

    private String loadLayoutFromEcuser(String name) {
        try {
            Transport t = channel;

            if (t == null)
                throw new NetException("ECUSER channel " + ecuHost + " has not been defined");

            StringBuilder sb = new StringBuilder(4000);
            int n, c, command = 1;

            // Request the first section of the layout
            name = name.toUpperCase();
            // The form name is upper-cased and padded or cut to exactly 10 characters to fit the
            // request record. For example, "ab" becomes "AB" followed by eight spaces.
            String padded = (name + "          ").substring(0, 10);
            Message request = new Message("FO" + padded + "    0001");

            do {
                Message msg = t.sendTransaction("ECUSER.[!]", request);
                if (msg.getReplyCode() != Message.Reply.ACK)
                    throw new NetException(msg.getData());

                String reply = msg.getDataAll();
                // Characters 21 to 24 of the reply hold the announced section length, and the
                // section text starts at offset 25.
                n = Integer.parseInt(reply.substring(21, 25));
                c = reply.length() - 25;
                // Pad with spaces when the reply carries fewer characters than announced
                int missing;
                // If the reply is shorter than announced, only the available characters are copied
                // and the rest is filled with spaces. For example, n = 100 with 80 characters
                // present copies 80 and appends 20 spaces.
                if ((missing = n - c) > 0)
                    n = c;

                sb.append(reply.substring(25, 25 + n));
                while (missing-- > 0) sb.append(' ');

                char code;
                // 'F' and 'N' mean more sections follow, 'L' and 'R' end the loop, and the other
                // codes are failures.
                switch (code = reply.charAt(20)) {
                    case 'L':
                    case 'R':
                        break;
                    case 'F':
                    case 'N':
                        // Request the next section
                        command++;
                        // The next request reuses the first 18 reply characters plus a two-digit
                        // section number. For example, command 12 gives "12", so more than 99
                        // sections would not encode correctly.
                        request.setData(reply.substring(0, 18) + (char) (command / 10 + '0')
                                + (char) (command % 10 + '0'));
                        continue;
                    case 'U':
                        throw new NetException("Form " + name + " is not cataloged");
                    case 'C':
                        throw new NetException("Form " + name + " is cataloged");
                    case 'E':
                        throw new NetException("Form " + name + " is stored with errors");
                    default:
                        throw new NetException("Invalid ECUSER reply code: " + code);
                }

                break;
            } while (true);

            return sb.toString();
        }
        catch (RuntimeException e) {
            throw new NetException("Could not load layout " + name + " from ECUSER", e);
        }
    }

    final void setChannel(Transport t) {
        // Only a Transport whose name, normalized, equals the host of an ECUSER URI is kept; for
        // URL-based managers the call is ignored. Later calls with a matching name replace the channel.
        if ((ecuHost != null) && ecuHost.equals(MessageCodec.normalize(t.getName())))
            channel = t;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
