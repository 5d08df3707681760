/*
 * Wraps the serializer returned by Xml.newSerializer and forwards every XmlSerializer call to it
 * unchanged. Each instance owns its own delegate, so instances share no output state. Calls follow
 * the usual pull-API order: setOutput, then startDocument, then tags, attributes and text, then
 * endDocument or flush.
 */
package com.baidu.hi.q;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The XML serializer that commands write their bodies with: the platform's serializer behind the
 * XmlSerializer interface.
 */
public class XmlSerializerImpl2 implements XmlSerializer {

    /**
     * Created once per wrapper and never replaced, so an output set through setOutput stays until
     * it is set again.
     */
    private final XmlSerializer delegate = Xml.newSerializer();

    @Override
    public void setFeature(String name, boolean state) {
        delegate.setFeature(name, state);
    }

    @Override
    public boolean getFeature(String name) {
        return delegate.getFeature(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        delegate.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return delegate.getProperty(name);
    }

    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        // Has to come before startDocument or any tag, since those write to this output.
        delegate.setOutput(os, encoding);
    }

    @Override
    public void setOutput(Writer writer) throws IOException {
        delegate.setOutput(writer);
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        delegate.startDocument(encoding, standalone);
    }

    @Override
    public void endDocument() throws IOException {
        delegate.endDocument();
    }

    @Override
    public void setPrefix(String prefix, String namespace) throws IOException {
        delegate.setPrefix(prefix, namespace);
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return delegate.getPrefix(namespace, generatePrefix);
    }

    @Override
    public int getDepth() {
        return delegate.getDepth();
    }

    @Override
    public String getNamespace() {
        return delegate.getNamespace();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        delegate.startTag(namespace, name);
        // Returns this rather than the delegate's result, so a chain of calls keeps going through
        // the wrapper.
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        // An attribute has to follow its startTag and come before any text or child tag of that
        // element.
        delegate.attribute(namespace, name, value);
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        delegate.endTag(namespace, name);
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        delegate.text(text);
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        delegate.text(buf, start, len);
        return this;
    }

    @Override
    public void cdsect(String text) throws IOException {
        // Unlike the chained methods these return nothing, so one of them ends a call chain.
        delegate.cdsect(text);
    }

    @Override
    public void entityRef(String text) throws IOException {
        delegate.entityRef(text);
    }

    @Override
    public void processingInstruction(String text) throws IOException {
        delegate.processingInstruction(text);
    }

    @Override
    public void comment(String text) throws IOException {
        delegate.comment(text);
    }

    @Override
    public void docdecl(String text) throws IOException {
        delegate.docdecl(text);
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException {
        delegate.ignorableWhitespace(text);
    }

    @Override
    public void flush() throws IOException {
        // Pushes buffered output to the stream or writer without ending the document.
        delegate.flush();
    }
}
