/*
 * Base for engines that build messages with XSL templates. Subclasses load their templates into
 * maps with loadTemplates at construction. apply then picks a template by the declaration's tpl,
 * runs it over the message's raw XML and passes the output text to the subclass's fillMessage.
 * transform is also used by subclasses for their own rendering.
 */
package com.baidu.hi.xpmsg;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 识别和处理引擎
 *
 */
public abstract class XslAppMessageEngine implements AppMessageEngine {

    private static final String TAG = XslAppMessageEngine.class.getName();

    /**
     * Marker that, wrapped in "##", separates the segments of transformed output that
     * RichMediaEngine splits.
     */
    protected static final String SEPERETOR = "\u07de\u0271\u0610";


    /**
     * Stores the text read from paths[i] under names[i], so both arrays must line up index by
     * index; a resource that fails to load is logged, and its name is left out of the map.
     */
    void loadTemplates(Map<String, String> templates, String[] names, String[] paths) {
        InputStream is = null;
        for (int i = 0; i < names.length; i++) {
            try {
                is = XslAppMessageEngine.class
                        .getResourceAsStream(paths[i]);
                String tpl = IoUtils.toString(is, "utf-8");
                templates.put(names[i], tpl);
            } catch (Exception e) {
                LogUtil.e(TAG, paths[i], e);
            } finally {
                IoUtils.closeQuietly(is);
            }
        }
    }

    @Override
    public void apply(final AppMessage xmlMessage, final AppMessageEngineInfo engineInfo) {
        try {
            String xml = transform(selectTemplate(engineInfo), xmlMessage.getRawXml());
            fillMessage(xmlMessage, xml);
        } catch (Exception e) {
            // Any failure, including one from fillMessage, surfaces as IllegalArgumentException,
            // which makes AppMessage construction fail.
            throw new IllegalArgumentException(e);
        }
    }

    protected abstract void fillMessage(AppMessage xmlMessage, String xml);

    protected abstract String getDefaultTemplateName();

    protected abstract Map<String, String> getTemplates();

    String transform(final String xsl, final String xml) throws TransformerException {
        Source xsltSource = toSource(xsl);
        // A new factory and transformer are built on every call, so the template is compiled again
        // each time.
        Transformer t = TransformerFactory.newInstance().newTransformer(xsltSource);
        // The output carries no XML declaration, so subclasses receive text ready for splitting or
        // reparsing.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        Source xmlSource = toXmlSource(xml);
        t.transform(xmlSource, new StreamResult(writer));
        return writer.toString();
    }

    private String selectTemplate(AppMessageEngineInfo engineInfo) {
        final Map<String, String> templates = getTemplates();
        String result;
        // A null, blank or unknown tpl falls back to the default name. Example: tpl "text-3" for
        // TextEngine is not a key, so the text-1 template is used.
        if (engineInfo.tpl == null
                || engineInfo.tpl.trim().isEmpty()
                || !templates.containsKey(engineInfo.tpl)) {
            result = templates.get(getDefaultTemplateName());
        } else {
            result = templates.get(engineInfo.tpl);
        }
        return result;
    }

    private Source toSource(final String s) {
        // Templates are encoded as UTF-8 bytes and read as a plain stream source, without the
        // custom reader used for message XML.
        final byte[] bytes = s.getBytes(Charset.forName("UTF-8"));
        return new StreamSource(new ByteArrayInputStream(bytes));
    }

    private Source toXmlSource(final String s) throws TransformerException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            XMLReader reader = spf.newSAXParser().getXMLReader();
            // Every external entity the parser asks for, such as a DTD reference, resolves to
            // empty input instead of its referenced content.
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            final byte[] bytes = s.getBytes(Charset.forName("UTF-8"));
            return new SAXSource(reader, new InputSource(new ByteArrayInputStream(bytes)));
        } catch (Exception e) {
            // Parser setup failures are rethrown as TransformerException to fit transform's
            // signature.
            throw new TransformerException(e);
        }
    }

}
