package com.ralronia.aegis.core.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.ralronia.Manifest;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.MetadataException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides utility methods for converting MPD manifest data from a protobuf representation
 * to an XML format, and for writing the resulting MPD data to a file.
 */
public abstract class MpdUtils {

    private static final Map contentTypeNames = Map.of(
            "AUDIO", "audio",
            "VIDEO", "video",
            "TEXT", "text"
    );

    private static final Map presentationTypeNames = Map.of(
            "STATIC", "static",
            "LIVE", "live"
    );

    private static final Map cipherSchemeNames = Map.of(
            "CENC", "cenc",
            "CBCS", "cbcs"
    );

    private static final Map protectionSchemeUris = Map.of(
            "MP4_PROTECTION", "urn:mpeg:dash:mp4protection:2011",
            "WIDEVINE", "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed",
            "PLAY_READY", "urn:uuid:1077efec-c0b2-4d02-ace3-3c1e52e2fb4b"
    );

    /**
     * Obtains the manifest for the provided {@code assets}, writes it to a file
     * and returns its {@link Uri}.
     * @param context The application context.
     * @param name    The base filename for the manifest.
     * @param assets  The current Assets being used.
     * @return The {@link Uri} of the generated manifest file, or {@code null} if no manifest is available.
     * @throws IOException If an I/O error occurs while writing the file.
     */
    public static Uri writeManifestFile(Context context, String name, String assets) throws IOException, MetadataException {
        // The manifest is always written to the app's files directory under name plus ".mpd",
        // overwriting any earlier file of that name.
        String filename = name + ".mpd";
        LicenseValidator licenseValidator = new LicenseValidator(assets);
        String response = licenseValidator.getMpdManifest();
        // A null or empty manifest writes no file and returns null, so callers must handle a null
        // Uri.
        if (response == null || response.isEmpty()) {
            return null;
        }
        writeFile(context, filename, response);
        return Uri.fromFile(new File(context.getFilesDir(), filename));
    }

    /**
     * Creates the output file with the given name and writes the MPD data to it.
     * @param context The application context.
     * @param name    The name of the file to write.
     * @param mpd     The MPD data to write.
     * @throws IOException If an I/O error occurs while writing the file.
     */
    public static void writeFile(Context context, String name, String mpd) throws IOException {
        File output = new File(context.getFilesDir(), name);
        // Opening the stream creates or truncates the file, so a null mpd leaves an empty file
        // rather than none.
        try (FileOutputStream fos = new FileOutputStream(output)) {
            if (mpd != null) {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                fos.write(mpd.getBytes());
            }
        }
    }

    /**
     * Converts the given {@link Manifest.MPDTable} proto to an XML string.
     * @param encMPD The Base64-encoded {@link Manifest.MPDTable} data to convert.
     * @return The XML representation of the MPD, or {@code null} in case of errors.
     */
    public static String protoToXml(String encMPD) {
        String base64EncodedString = encMPD;
        try {
            // Any decode, parse or transform failure is caught below and turned into a null
            // return.
            Manifest.MPDTable manifest = Manifest.MPDTable.parseFrom(BaseEncoding.base64().decode(base64EncodedString));
            Document doc = buildDocument(manifest);

            // Convert the Document to an XML string
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This output property is specific to Apache-derived transformers; others ignore it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));

            return writer.toString();
        } catch (Exception e) {
            Log.e("UtilsMPD", "Error converting JSON to XML", e);
            return null;
        }
    }

    /**
     * Deletes all .mpd files from the app's files directory.
     * @param context The application context.
     */
    public static void deleteManifestFiles(Context context) {
        if (context == null) {
            return;
        }
        File filesDir = context.getFilesDir();
        // Only names ending in ".mpd" are removed; listFiles returns null if the directory cannot
        // be read.
        File[] mpdFiles = filesDir.listFiles((dir, filename) -> filename.endsWith(".mpd"));
        if (mpdFiles == null) {
            return;
        }
        for (File file : mpdFiles) {
            boolean deleted = file.delete();
            if (!deleted) {
                Log.w("UtilsMPD", "Failed to delete file: " + file.getName());
            }
        }
    }

    /**
     * Reverses the part of a string before the first '=' character.
     * Everything from the '=' on is left unchanged.
     * @param input The string to process.
     * @return The processed string with the reversed part before '='.
     */
    public static String reverseKeyPart(String input) {
        // Only the first '=' splits the string; later '=' characters stay in the unchanged tail.
        // Example: "abc==" becomes "cba==".
        int paddingIndex = input.indexOf('=');
        String partToReverse;
        String padding;
        if (paddingIndex != -1) {
            partToReverse = input.substring(0, paddingIndex);
            padding = input.substring(paddingIndex);
        } else {
            partToReverse = input;
            padding = "";
        }

        // Reverse the partToReverse
        String reversedPart = new StringBuilder(partToReverse).reverse().toString();

        // Concatenate the reversed part with the padding
        return reversedPart + padding;
    }

    /**
     * Maps an enum value or string to its corresponding XML-compatible string.
     * @param enumValue   The enum value or string to map.
     * @param ENUM_NAMES  A map of enum names to their corresponding XML-compatible strings.
     * @return The mapped string, or {@code null} if the input is {@code null}.
     */
    private static String mapEnumValue(Object enumValue, Map ENUM_NAMES) {
        // Names missing from the map fall back to their lowercase form, so new enum constants
        // still produce a value.
        if (enumValue == null) return null;
        String enumName = (enumValue instanceof Enum) ? ((Enum<?>) enumValue).name() : enumValue.toString();
        // The lowercase fallback uses Locale.ROOT so the result does not change with the device
        // language.
        return (String) ENUM_NAMES.getOrDefault(enumName, enumName.toLowerCase(Locale.ROOT)); // Default to lowercase
    }

    /**
     * Formats a duration in milliseconds to an ISO 8601 duration string.
     * @param durationMs The duration in milliseconds.
     * @return The ISO 8601 duration string.
     */
    private static String formatDuration(double durationMs) {
        // Zero, negative and NaN-free non-positive durations all collapse to "PT0S".
        if (durationMs <= 0) {
            return "PT0S";
        }

        // Example: 3723500 ms is 3723.5 s, giving 1 hour, 2 minutes and 3.5 seconds, written
        // "PT1H2M3.5S".
        double seconds = durationMs / 1000.0;
        long hours = (long) (seconds / 3600);
        long minutes = (long) ((seconds % 3600) / 60);
        double secs = seconds % 60;

        StringBuilder duration = new StringBuilder("PT");
        if (hours > 0) {
            duration.append(hours).append('H');
        }
        if (minutes > 0) {
            duration.append(minutes).append('M');
        }
        // Whole seconds (within a small epsilon) are written without a fraction.
        if (secs > 0 || (hours == 0 && minutes == 0)) {
            // The epsilon absorbs floating-point error from the modulo steps, so 7200000 ms yields
            // "PT2H" style output rather than a long fraction.
            if (Math.abs(secs - Math.round(secs)) < 1e-9) {
                duration.append((long) secs).append('S');
            } else {
                // BigDecimal.valueOf takes the double's shortest decimal form, so 0.1 prints as
                // 0.1; toPlainString avoids exponent notation.
                BigDecimal secsBig = BigDecimal.valueOf(secs).stripTrailingZeros();
                duration.append(secsBig.toPlainString()).append('S');
            }
        }

        return duration.toString();
    }

    /**
     * Formats an {@link Manifest.AspectRatio} into a "width:height" string.
     * @param ar The {@link Manifest.AspectRatio} to format.
     * @return The formatted aspect ratio string.
     */
    private static String formatAspectRatio(com.ralronia.Manifest.AspectRatio ar) {
        return ar.getWidth() + ":" + ar.getHeight();
    }

    /**
     * Creates an XML element for an {@link Manifest.AdaptationSet}.
     * @param doc The {@link Document} to which the element will be added.
     * @param as  The {@link Manifest.AdaptationSet} proto.
     * @return The created XML element.
     */
    private static Element createAdaptationSetElement(Document doc, com.ralronia.Manifest.AdaptationSet as) {
        Element element = doc.createElement("AdaptationSet");
        // The id is written even when unset, so a proto default becomes a literal attribute value.
        element.setAttribute("id", String.valueOf(as.getId())); // Always set
        // contentType
        String contentTypeStr = mapEnumValue(as.getContentType(), contentTypeNames);
        if (contentTypeStr != null) {
            element.setAttribute("contentType", contentTypeStr);
        }
        if (as.hasLang()) {
            element.setAttribute("lang", as.getLang());
        }
        if (as.hasWidth()) {
            element.setAttribute("width", String.valueOf(as.getWidth()));
        }
        if (as.hasHeight()) {
            element.setAttribute("height", String.valueOf(as.getHeight()));
        }
        if (as.hasFrameRate()) {
            element.setAttribute("frameRate", as.getFrameRate());
        }
        if (as.hasMaxWidth()) {
            element.setAttribute("maxWidth", String.valueOf(as.getMaxWidth()));
        }
        if (as.hasMaxHeight()) {
            element.setAttribute("maxHeight", String.valueOf(as.getMaxHeight()));
        }
        if (as.hasMaxFrameRate()) {
            element.setAttribute("maxFrameRate", as.getMaxFrameRate());
        }
        if (as.hasPar()) {
            element.setAttribute("par", formatAspectRatio(as.getPar()));
        }
        if (as.hasSubsegmentStartsWithSAP()) {
            element.setAttribute("subsegmentStartsWithSAP", String.valueOf(as.getSubsegmentStartsWithSAP()));
        }
        // subsegmentAlignment
        element.setAttribute("subsegmentAlignment", String.valueOf(as.getSubsegmentAlignment()));

        // Child elements
        // Role (0..n)
        for (com.ralronia.Manifest.Role role : as.getRoleList()) {
            Element roleEl = doc.createElement("Role");
            roleEl.setAttribute("schemeIdUri", role.getSchemeIdUri());
            roleEl.setAttribute("value", role.getValue());
            element.appendChild(roleEl);
        }

        // SupplementalProperty (0..n)
        for (com.ralronia.Manifest.SupplementalProperty sp : as.getSupplementalPropertyList()) {
            Element spEl = doc.createElement("SupplementalProperty");
            spEl.setAttribute("schemeIdUri", sp.getSchemeIdUri());
            spEl.setAttribute("value", sp.getValue());
            element.appendChild(spEl);
        }

        // ContentProtection (0..n)
        for (com.ralronia.Manifest.ContentProtection cp : as.getContentProtectionList()) {
            element.appendChild(createContentProtectionElement(doc, cp));
        }

        // Representation (0..n)
        for (com.ralronia.Manifest.Representation rep : as.getRepresentationList()) {
            element.appendChild(createRepresentationElement(doc, rep));
        }

        return element;
    }

    /**
     * Creates an XML element for an {@link Manifest.Representation}.
     * @param doc The {@link Document} to which the element will be added.
     * @param rep The {@link Manifest.Representation} proto.
     * @return The created XML element.
     */
    private static Element createRepresentationElement(Document doc, com.ralronia.Manifest.Representation rep) {
        Element element = doc.createElement("Representation");
        element.setAttribute("id", String.valueOf(rep.getId())); // Always set
        element.setAttribute("bandwidth", String.valueOf(rep.getBandwidth())); // Always set
        // codecs (optional)
        if (rep.hasCodecs()) {
            element.setAttribute("codecs", rep.getCodecs());
        }
        element.setAttribute("mimeType", rep.getMimeType()); // Always set

        // audioSamplingRate (optional)
        if (rep.hasAudioSamplingRate()) {
            element.setAttribute("audioSamplingRate", String.valueOf(rep.getAudioSamplingRate()));
        }

        // Child elements
        // AudioChannelConfiguration (0..n)
        for (com.ralronia.Manifest.AudioChannelConfiguration acc : rep.getAudioChannelConfigurationList()) {
            Element accEl = doc.createElement("AudioChannelConfiguration");
            accEl.setAttribute("schemeIdUri", acc.getSchemeIdUri());
            accEl.setAttribute("value", String.valueOf(acc.getValue()));
            element.appendChild(accEl);
        }

        // width & height
        if (rep.hasWidth()) {
            element.setAttribute("width", String.valueOf(rep.getWidth()));
        }
        if (rep.hasHeight()) {
            element.setAttribute("height", String.valueOf(rep.getHeight()));
        }

        // sar (Sample aspect ratio)
        if (rep.hasSar()) {
            element.setAttribute("sar", formatAspectRatio(rep.getSar()));
        }

        // BaseURL (always written)
        Element baseUrlEl = doc.createElement("BaseURL");
        // BaseURL is always emitted, empty when the proto has no URL bytes; the bytes are decoded
        // as UTF-8 and trimmed.
        baseUrlEl.setTextContent(rep.getBaseUrl().toStringUtf8().trim());
        element.appendChild(baseUrlEl);

        // SegmentBase (0..n)
        for (com.ralronia.Manifest.SegmentBase sb : rep.getSegmentBaseList()) {
            element.appendChild(createSegmentBaseElement(doc, sb));
        }

        // SegmentTemplate (0..n)
        for (com.ralronia.Manifest.SegmentTemplate st : rep.getSegmentTemplateList()) {
            element.appendChild(createSegmentTemplateElement(doc, st));
        }

        return element;
    }

    /**
     * Creates an XML element for an {@link Manifest.ContentProtection}.
     * @param doc The {@link Document} to which the element will be added.
     * @param cp  The {@link Manifest.ContentProtection} proto.
     * @return The created XML element.
     */
    private static Element createContentProtectionElement(Document doc, com.ralronia.Manifest.ContentProtection cp) {
        Element element = doc.createElement("ContentProtection");
        if (cp.hasValue()) {
            String cipherSchemeStr = mapEnumValue(cp.getValue(), cipherSchemeNames);
            if (cipherSchemeStr != null) {
                element.setAttribute("value", cipherSchemeStr);
            }
        }
        // The scheme name maps to its URN; an unmapped name is written lowercased, not as a URN.
        String protectionSchemeStr = mapEnumValue(cp.getSchemeIdUri(), protectionSchemeUris);
        if (protectionSchemeStr != null) {
            element.setAttribute("schemeIdUri", protectionSchemeStr);
        }

        if (cp.hasCencDefaultKid()) {
            // The "cenc:" prefix relies on the xmlns:cenc declaration set on the root in
            // buildDocument.
            element.setAttribute("cenc:default_KID", cp.getCencDefaultKid().toStringUtf8().trim());
        }
        if (cp.hasPssh()) {
            Element psshEl = doc.createElement("cenc:pssh");
            psshEl.setTextContent(cp.getPssh().toStringUtf8().trim());
            element.appendChild(psshEl);
        }
        return element;
    }

    /**
     * Creates an XML element for an {@link Manifest.SegmentBase}.
     * @param doc The {@link Document} to which the element will be added.
     * @param sb  The {@link Manifest.SegmentBase} proto.
     * @return The created XML element.
     */
    private static Element createSegmentBaseElement(Document doc, com.ralronia.Manifest.SegmentBase sb) {
        Element element = doc.createElement("SegmentBase");
        // Ranges are written "start-end" from the proto fields, even when both are unset.
        element.setAttribute("indexRange", sb.getIndexRangeStart() + "-" + sb.getIndexRangeEnd());
        element.setAttribute("timescale", String.valueOf(sb.getTimescale()));
        if (sb.hasPresentationTimeOffset()) {
            element.setAttribute("presentationTimeOffset", String.valueOf(sb.getPresentationTimeOffset()));
        }

        // Initialization
        Element initEl = doc.createElement("Initialization");
        com.ralronia.Manifest.Initialization initialization = sb.getInitialization();
        initEl.setAttribute("range", initialization.getStart() + "-" + initialization.getEnd());
        element.appendChild(initEl);

        return element;
    }

    /**
     * Creates an XML element for an {@link Manifest.SegmentTemplate}.
     * @param doc The {@link Document} to which the element will be added.
     * @param st  The {@link Manifest.SegmentTemplate} proto.
     * @return The created XML element.
     */
    private static Element createSegmentTemplateElement(Document doc, com.ralronia.Manifest.SegmentTemplate st) {
        Element element = doc.createElement("SegmentTemplate");
        element.setAttribute("timescale", String.valueOf(st.getTimescale()));
        element.setAttribute("media", st.getMedia());
        element.setAttribute("initialization", st.getInitialization());
        // The timeline is appended before the remaining attributes are set; attribute order does
        // not affect the XML.
        if (st.hasSegmentTimeline()) {
            com.ralronia.Manifest.SegmentTimeline segmentTimeline = st.getSegmentTimeline();
            Element timelineEl = doc.createElement("SegmentTimeline");
            timelineEl.setAttribute("duration", String.valueOf(segmentTimeline.getDuration()));
            timelineEl.setAttribute("repeat", String.valueOf(segmentTimeline.getRepeat()));
            element.appendChild(timelineEl);
        }
        element.setAttribute("duration", String.valueOf(st.getDuration()));
        element.setAttribute("presentationTimeOffset", String.valueOf(st.getPresentationTimeOffset()));
        element.setAttribute("indexRangeExact", String.valueOf(st.getIndexRangeExact()));
        return element;
    }

    /**
     * Builds the entire {@link Document} for an MPD given a {@link Manifest.MPDTable} proto.
     *
     * @param mpd The {@link Manifest.MPDTable} proto.
     * @return The constructed XML {@link Document}.
     *
     * @throws ParserConfigurationException if a DocumentBuilder cannot be created.
     */
    public static Document buildDocument(com.ralronia.Manifest.MPDTable mpd) throws ParserConfigurationException {
        // Create a new DOM document builder.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();

        // Root <MPD> element (required).
        Element mpdElement = doc.createElement("MPD");
        doc.appendChild(mpdElement);

        // xmlns attributes (defaults).
        mpdElement.setAttribute("xmlns", mpd.hasXmlns() ? mpd.getXmlns() : "urn:mpeg:dash:schema:mpd:2011");
        mpdElement.setAttribute("xmlns:xsi", mpd.hasXmlnsXsi() ? mpd.getXmlnsXsi() : "http://www.w3.org/2001/XMLSchema-instance");
        mpdElement.setAttribute("xmlns:cenc", mpd.hasXmlnsCenc() ? mpd.getXmlnsCenc() : "urn:mpeg:cenc:2013");

        // xsi:schemaLocation (optional)
        if (mpd.hasXsiSchemaLocation()) {
            mpdElement.setAttribute("xsi:schemaLocation", mpd.getXsiSchemaLocation());
        }

        String presentationTypeStr = mapEnumValue(mpd.getType(), presentationTypeNames);
        if (presentationTypeStr != null) {
            mpdElement.setAttribute("type", presentationTypeStr);
        }

        // Get and set additional attributes.
        if (mpd.hasProfiles()) {
            mpdElement.setAttribute("profiles", mpd.getProfiles());
        }
        // The duration is always written, as "PT0S" when unset or non-positive.
        mpdElement.setAttribute("mediaPresentationDuration", formatDuration(mpd.getMediaPresentationDuration()));
        if (mpd.hasMinBufferTime()) {
            mpdElement.setAttribute("minBufferTime", formatDuration(mpd.getMinBufferTime()));
        }

        // Add Period information.
        for (com.ralronia.Manifest.Period per : mpd.getPeriodsList()) {
            Element period = doc.createElement("Period");
            // Period ids are written from the proto value even when unset.
            period.setAttribute("id", String.valueOf(per.getId()));
            if (per.hasDuration()) {
                period.setAttribute("duration", per.getDuration());
            }
            // AdaptationSet elements.
            for (com.ralronia.Manifest.AdaptationSet as : per.getAdaptationSetList()) {
                period.appendChild(createAdaptationSetElement(doc, as));
            }
            mpdElement.appendChild(period);
        }

        // Return the fully built document.
        return doc;
    }

}
