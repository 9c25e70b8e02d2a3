/*
 * Static helpers around dom4j: they parse strings, streams, files and URLs into documents,
 * serialize documents, elements and attributes as pretty-printed bytes or strings, and validate
 * XML against W3C XML Schema. Parsing always goes through createSaxReader, whose entity resolver
 * returns empty content. Writing flows from stream through toBytes to toString and toFlatString,
 * and toSource feeds a serialized document into the isXsdValid and validate overloads, which all
 * end in validate(Source, Source, ErrorHandler). Tree queries for namespaces, nodes and elements
 * rest on traversNodes, a breadth-first walk that hands each node to an INodeHandler and stops
 * when it returns false. No static state is kept; each parse, write and validation builds its own
 * reader, writer or schema.
 */
package de.evrolor.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Holds only static members; name matching comes in two kinds, by namespace prefix string or by
 * Namespace object, and each method says which one it uses.
 */
public class XmlUtils {

    /**
     * Private so the class cannot be instantiated.
     */
    private XmlUtils() {
    }

    /**
     * A null or whitespace-only string yields null rather than a DocumentException, so callers
     * must check for null. Malformed XML still throws.
     */
    public static Document toDocument(String inXml) throws DocumentException {

        if (inXml == null || inXml.trim().isEmpty()) {
            return null;
        }

        // The parser reads the characters themselves, so no charset, declared or platform, applies.
        return createSaxReader().read(new StringReader(inXml));
    }

    /**
     * Parses with a new reader per call; the stream is not closed here, so the caller keeps
     * ownership of it.
     */
    public static Document toDocument(InputStream in) throws DocumentException {
        return createSaxReader().read(in);
    }

    public static Document toDocument(File in) throws DocumentException, IOException {
        FileInputStream fis = new FileInputStream(in);

        try {
            return createSaxReader().read(in);

        } finally {
            fis.close();
        }
    }

    /**
     * Builds a fresh SAXReader on every call, so no reader state is shared between threads or
     * parses.
     */
    private static SAXReader createSaxReader() {

        final SAXReader theReader = new SAXReader();
        // external entities and DTDs resolve to empty content
        theReader.setEntityResolver(new EntityResolver() {

            @Override
            public InputSource resolveEntity(String inPublicId, String inSystemId) {
                // Every public or system id gets an empty source, so a DOCTYPE reference fetches
                // nothing and external entity references expand to no text.
                return new InputSource(new StringReader(""));
            }
        });

        return theReader;
    }

    /**
     * Same as the three-argument overload with a null charset, which means UTF-8.
     */
    public static void stream(Document inDocument, OutputStream inOutputStream) throws IOException {
        stream(inDocument, inOutputStream, null);
    }

    public static void stream(Element inElement, OutputStream inOutputStream) throws IOException {
        stream(inElement, inOutputStream, null);
    }

    /**
     * Pretty-prints with four-space indentation; a null or blank charset becomes UTF-8. For
     * example, passing "  " writes the declaration and bytes as UTF-8, while "ISO-8859-1" sets
     * that encoding on the output format. The writer wraps the caller's stream and does not close
     * it.
     */
    private static XMLWriter createPrettyPrintXmlWriter(OutputStream inOutputStream, String inCharset) throws UnsupportedEncodingException {

        final OutputFormat theOf = OutputFormat.createPrettyPrint();
        theOf.setEncoding(inCharset == null || inCharset.trim().isEmpty() ? "UTF-8" : inCharset);
        theOf.setIndentSize(4);

        return new XMLWriter(inOutputStream, theOf);
    }

    /**
     * All stream overloads share createPrettyPrintXmlWriter, so documents, elements and attributes
     * come out with the same format and encoding rules.
     */
    public static void stream(Document inDocument, OutputStream inOutputStream, String inCharset) throws IOException {

        createPrettyPrintXmlWriter(inOutputStream, inCharset).write(inDocument);
    }

    public static void stream(Element inElement, OutputStream inOutputStream, String inCharset) throws IOException {

        createPrettyPrintXmlWriter(inOutputStream, inCharset).write(inElement);
    }

    public static void stream(Attribute inAttribute, OutputStream inOutputStream, String inCharset) throws IOException {

        createPrettyPrintXmlWriter(inOutputStream, inCharset).write(inAttribute);
    }

    public static InputStream toInputStream(Document inDocument) throws IOException {
        return toInputStream(inDocument, null);
    }

    /**
     * Serializes the whole document into memory first, then returns a stream over those bytes; a
     * null encoding means UTF-8.
     */
    public static InputStream toInputStream(Document inDocument, String inEncoding) throws IOException {

        final ByteArrayOutputStream theOut = new ByteArrayOutputStream();
        stream(inDocument, theOut, inEncoding);

        return new ByteArrayInputStream(theOut.toByteArray());
    }

    /**
     * Lets a dom4j document be handed to javax.xml APIs such as the schema validator by
     * re-serializing it as pretty-printed UTF-8.
     */
    public static Source toSource(Document inDocument) throws IOException {
        return new StreamSource(toInputStream(inDocument));
    }

    /**
     * The new document's root element has no namespace; the name is taken as given.
     */
    public static Document createDocument(String inRootElementName) {
        return DocumentHelper.createDocument(DocumentHelper.createElement(inRootElementName));
    }

    /**
     * Buffers the output in memory, so the whole serialization must fit in the heap.
     */
    public static byte[] toBytes(Document inDocument, String inEncoding) throws IOException {

        final ByteArrayOutputStream theBaos = new ByteArrayOutputStream();
        stream(inDocument, theBaos, inEncoding);

        return theBaos.toByteArray();
    }

    public static byte[] toBytes(Element inElement, String inEncoding) throws IOException {

        final ByteArrayOutputStream theBaos = new ByteArrayOutputStream();
        stream(inElement, theBaos, inEncoding);

        return theBaos.toByteArray();
    }

    public static byte[] toBytes(Attribute inAttribute, String inEncoding) throws IOException {

        final ByteArrayOutputStream theBaos = new ByteArrayOutputStream();
        stream(inAttribute, theBaos, inEncoding);

        return theBaos.toByteArray();
    }

    /**
     * Writes UTF-8 bytes and decodes them as UTF-8, so the string matches the declared encoding;
     * null input yields null rather than an exception.
     */
    public static String toString(Document inDocument) throws IOException {
        return inDocument == null ? null : new String(toBytes(inDocument, "UTF-8"), StandardCharsets.UTF_8);
    }

    public static String toString(Element inElement) throws IOException {
        return inElement == null ? null : new String(toBytes(inElement, "UTF-8"), StandardCharsets.UTF_8);
    }

    public static String toString(Attribute inAttribute) throws IOException {
        return inAttribute == null ? null : new String(toBytes(inAttribute, "UTF-8"), StandardCharsets.UTF_8);
    }

    /**
     * The pattern removes every line break together with the whitespace on both sides of it. For
     * example "<a>\n    <b/>\n</a>" becomes "<a><b/></a>"; line breaks inside text content are
     * removed as well, which joins the surrounding words directly.
     */
    public static String toFlatString(Document inDocument) throws IOException {
        return inDocument == null ? null : toString(inDocument).replaceAll("(\\s*[\n\r]\\s*)", "");
    }

    public static String toFlatString(Element inElement) throws IOException {
        return inElement == null ? null : toString(inElement).replaceAll("(\\s*[\n\r]\\s*)", "");
    }

    public static String toFlatString(Attribute inAttribute) throws IOException {
        return inAttribute == null ? null : toString(inAttribute).replaceAll("(\\s*[\n\r]\\s*)", "");
    }

    /**
     * Returns direct children whose namespace prefix, not URI, equals the given one and whose
     * local name matches. A null or blank namespace means unprefixed children. A null parent or
     * name gives an empty list, never null.
     */
    public static List<Element> getChildElements(Element inParent, String inNamespace, String inName) {

        final List<Element> theElements = new LinkedList<Element>();

        // Trimmed, so " ns " matches prefix "ns" and null matches the empty prefix.
        inNamespace = trimToEmpty(inNamespace);

        if (inParent != null && inName != null) {
            for (Element aChildElement : inParent.elements()) {
                if (aChildElement.getNamespacePrefix().equals(inNamespace) && aChildElement.getName().equals(inName)) {
                    theElements.add(aChildElement);
                }
            }
        }

        return theElements;
    }

    /**
     * Matches on the QName's prefix, so a child with the same URI but another prefix is not found.
     */
    public static List<Element> getChildElements(Element inParent, QName inQname) {
        return getChildElements(inParent, inQname.getNamespacePrefix(), inQname.getName());
    }

    /**
     * The URL stream is always closed afterwards, and a failure while closing is ignored so it
     * cannot hide the parse result or parse error.
     */
    public static Document toDocument(URL inUrl) throws IOException, DocumentException {

        final InputStream theIs = inUrl.openStream();

        try {
            return toDocument(theIs);

        } finally {
            closeQuietly(theIs);
        }
    }

    /**
     * Swallows any exception from close; it is only used for cleanup in finally blocks.
     */
    private static void closeQuietly(Closeable inStream) {

        try {
            inStream.close();
        } catch (final Exception e) {
        }
    }

    /**
     * Parses the file with dom4j first, so ill-formed XML surfaces as an IOException wrapping the
     * DocumentException rather than as a false result.
     */
    public static boolean isXsdValid(File inXmlFile, File inXsdFile) throws IOException {
        try {
            return isXsdValid(toDocument(inXmlFile), new StreamSource(inXsdFile));

        } catch (DocumentException e) {
            throw new IOException(e);
        }
    }

    public static boolean isXsdValid(InputStream inXmlStream, File inXsdFile) throws IOException {
        return isXsdValid(new StreamSource(inXmlStream), new StreamSource(inXsdFile));
    }

    /**
     * Uses its own handler, which records errors without throwing, so validation can run to the
     * end. A fatal error or an unreadable schema raises SAXException and yields false; otherwise
     * the result is false only if at least one error was recorded. Warnings never affect the
     * result, and IOException still propagates.
     */
    public static boolean isXsdValid(Source inXmlSource, StreamSource inXsdSource) throws IOException {

        final XmlValidationErrorHandler theErrorHandler = new XmlValidationErrorHandler();

        try {
            validate(inXmlSource, inXsdSource, theErrorHandler);
        } catch (SAXException e) {
            return false;
        }

        return !theErrorHandler.isErrors();
    }

    /**
     * Re-serializes the document and validates the resulting bytes, not the in-memory tree.
     */
    public static boolean isXsdValid(Document inDocument, StreamSource inXsdSource) throws IOException {
        return isXsdValid(toSource(inDocument), inXsdSource);
    }

    /**
     * With no handler given, the first validation error throws SAXException.
     */
    public static void validate(Document inDocument, StreamSource inXsdSource) throws SAXException, IOException {
        validate(toSource(inDocument), inXsdSource, null);
    }

    public static void validate(String inXmlFile, String inXsdFile) throws SAXException, IOException {
        validate(inXmlFile, inXsdFile, null);
    }

    /**
     * The strings are file paths, turned into File objects and then stream sources.
     */
    public static void validate(String inXmlFile, String inXsdFile, ErrorHandler inErrorHandler) throws SAXException, IOException {
        validate(new File(inXmlFile), new File(inXsdFile), inErrorHandler);
    }

    public static void validate(File inXmlFile, File inXsdFile) throws SAXException, IOException {
        validate(inXmlFile, inXsdFile, null);
    }

    public static void validate(File inXmlFile, File inXsdFile, ErrorHandler inErrorHandler) throws SAXException, IOException {
        validate(new StreamSource(inXmlFile), new StreamSource(inXsdFile), inErrorHandler);
    }

    public static void validate(Document inDocument, StreamSource inXsdSource, ErrorHandler inErrorHandler) throws SAXException, IOException {
        validate(toSource(inDocument), inXsdSource, inErrorHandler);
    }

    /**
     * Builds a new schema from the XSD on every call, so repeated validations against one schema
     * compile it again each time.
     */
    public static void validate(Source inXmlSource, Source inXsdSource, ErrorHandler inErrorHandler) throws SAXException, IOException {

        final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        final Schema schema = factory.newSchema(inXsdSource);
        final Validator validator = schema.newValidator();
        // no external DTDs or entities in the validated document
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");

        // When the caller gives no handler, this subclass records and then rethrows every error,
        // so validate fails on the first error; warnings are only recorded. A caller's handler
        // decides itself whether errors stop validation.
        validator.setErrorHandler(inErrorHandler != null ? inErrorHandler : new XmlValidationErrorHandler() {

            @Override
            public void error(SAXParseException exception) throws SAXException {
                super.error(exception);
                throw exception;
            }
        });

        validator.validate(inXmlSource);
    }

    /**
     * Detaches only direct text and CDATA children; child elements, comments and text nested
     * deeper stay in place.
     */
    public static void removeTextChildren(Element inNode) {
        if (inNode == null) {
            return;
        }

        // Iterates over a copy, since detaching changes the element's content.
        final Iterator<Node> iter = new ArrayList<Node>(inNode.content()).iterator();
        while (iter.hasNext()) {
            final Node theNode = iter.next();
            switch (theNode.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    theNode.detach();
                    break;
            }
        }
    }

    /**
     * Null-safe; a detached element returns null as well.
     */
    public static Document getDocument(Element inElement) {
        return inElement == null ? null : inElement.getDocument();
    }

    /**
     * Climbs parents until none is left, so for an element in a detached subtree this returns the
     * top of that subtree, not a document root. Null stays null.
     */
    public static Element getRootElement(Element inElement) {

        if (inElement != null) {
            while (inElement.getParent() != null) {
                inElement = inElement.getParent();
            }
        }

        return inElement;
    }

    /**
     * A document gives its root element, an element climbs to its top, and any other node, such as
     * an attribute or text, starts from its parent element. A node without a parent yields null.
     */
    public static Element getRootElement(Node inNode) {

        if (inNode == null) {
            return null;
        }

        if (inNode instanceof Document) {
            return ((Document) inNode).getRootElement();
        } else if (inNode instanceof Element) {
            return getRootElement((Element) inNode);
        }

        // Recursion here ends at the first element reached or at a null parent.
        return getRootElement(inNode.getParent());
    }

    /**
     * Counts only siblings with the same namespace and name.
     */
    public static int getChildIndex(Element inElement) {
        return getChildIndex(inElement, true);
    }

    /**
     * Returns the zero-based position among the parent's element children, counting only
     * same-named siblings when isNameAware is true. Example: children a, b, a(target) give 1
     * name-aware, since b is skipped, and 2 otherwise. A topmost element always gives 0.
     */
    public static int getChildIndex(Element inElement, boolean isNameAware) {

        if (getRootElement(inElement) == inElement) {
            return 0;
        }

        if (inElement.getParent() == null) {
            return -1;
        }

        int index = 0;
        // Only element children are iterated, so text and comments never shift the index.
        final Iterator<Element> theIter = inElement.getParent().elementIterator();
        while (theIter.hasNext()) {
            final Element theParentsChild = theIter.next();

            if (theParentsChild == inElement) {
                return index;
            }

            // Namespaces compare as Namespace objects here, unlike the prefix-based matching in
            // getChildElements.
            if (isNameAware && (!theParentsChild.getNamespace().equals(inElement.getNamespace()) || !theParentsChild.getName().equals(inElement.getName()))) {
                continue;
            }

            index++;
        }

        throw new IllegalStateException("Must never happen");
    }

    /**
     * Matches prefixes exactly, so "ns" does not match " ns ". An unknown prefix yields null, but
     * a null or blank name falls back to the empty namespace. Throws if the document is null
     * because getNamespaces needs its root.
     */
    public static Namespace getNamespace(Document inDocument, String inName) {

        for (Namespace aNamespace : getNamespaces(inDocument)) {
            if (aNamespace.getPrefix().equals(inName)) {
                return aNamespace;
            }
        }

        return inName == null || inName.trim().isEmpty() ? Namespace.NO_NAMESPACE : null;
    }

    public static Map<String, Namespace> getNamespacesMap(Document inDocument) {
        return getNamespacesMap(inDocument == null ? null : inDocument.getRootElement());
    }

    /**
     * Maps each prefix to its namespace, with both null and "" mapped to the empty namespace. If
     * two namespaces share a prefix with different URIs, the one found last in breadth-first order
     * wins, because later puts overwrite earlier ones.
     */
    public static Map<String, Namespace> getNamespacesMap(Element inElement) {

        final List<Namespace> theNamespaces = getNamespaces(inElement);
        final Map<String, Namespace> theNamespacesMap = new HashMap<String, Namespace>(theNamespaces.size());
        theNamespacesMap.put(null, Namespace.NO_NAMESPACE);
        theNamespacesMap.put("", Namespace.NO_NAMESPACE);

        for (Namespace aNamespace : theNamespaces) {
            theNamespacesMap.put(aNamespace.getPrefix(), aNamespace);
        }

        return theNamespacesMap;
    }

    public static List<Namespace> getNamespaces(Document inDocument) {
        return getNamespaces(inDocument.getRootElement());
    }

    /**
     * Collects the namespaces of every element and attribute in the subtree, first-seen in
     * breadth-first order, with the empty namespace always first. Duplicates are dropped using
     * Namespace.equals, so one prefix bound to two URIs appears twice.
     */
    public static List<Namespace> getNamespaces(Element inElement) {

        final List<Namespace> theNamespaces = new LinkedList<Namespace>();
        theNamespaces.add(Namespace.NO_NAMESPACE);

        try {
            // Text and CDATA nodes reach the default handlers, which return true, so the walk
            // covers the whole subtree.
            final AbstractNodeHandler theNamespaceCollector = new AbstractNodeHandler() {

                @Override
                public boolean handleElement(Element inElement, Namespace inNamespace, String inName, String inText, int inChildIndex, int inNamespacedChildIndex) {
                    return handleNamespace(inNamespace);
                }

                @Override
                public boolean handleAttribute(Attribute inAttribute, Namespace inNamespace, String inName, String inText) {
                    return handleNamespace(inNamespace);
                }

                private boolean handleNamespace(Namespace inNamespace) {
                    // contains scans the list, so the cost grows with the number of distinct
                    // namespaces times the number of nodes.
                    if (!theNamespaces.contains(inNamespace)) {
                        theNamespaces.add(inNamespace);
                    }
                    return true;
                }
            };

            traversNodes(inElement, theNamespaceCollector);
            return theNamespaces;

        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Finds the first element or attribute namespace whose prefix equals the trimmed name. A null
     * document or a null or blank name gives the empty namespace; a name that is never found gives
     * null.
     */
    public static Namespace findNamespace(Document inDocument, String inName) {

        if (inDocument == null || inName == null || (inName = inName.trim()).isEmpty()) {
            return Namespace.NO_NAMESPACE;
        }

        final String theNamespaceName = inName.trim();

        // A mutable holder, because the anonymous handler below cannot assign to a local variable
        // of this method.
        final class NamespaceWrapper {
            Namespace namespace;
        }

        final NamespaceWrapper nsw = new NamespaceWrapper();

        try {

            traversNodes(inDocument, new AbstractNodeHandler() {

                @Override
                public boolean handleElement(Element inElement, Namespace inNamespace, String inName, String inText, int inChildIndex, int inNamespacedChildIndex) {
                    return handleNamespace(inNamespace);
                }

                @Override
                public boolean handleAttribute(Attribute inAttribute, Namespace inNamespace, String inName, String inText) {
                    return handleNamespace(inNamespace);
                }

                private boolean handleNamespace(Namespace inNamespace) {
                    // Returning false ends the walk, so the first match in breadth-first order is
                    // returned.
                    if (theNamespaceName.equals(inNamespace.getPrefix())) {
                        nsw.namespace = inNamespace;
                        return false;
                    }
                    return true;
                }
            });

        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }

        return nsw.namespace;
    }

    /**
     * Sets the text of every node the XPath selects relative to the element; a null text becomes
     * "", so matched elements end up with empty text instead of being skipped. Returns the owning
     * document, which is null for a detached element.
     */
    public static Document setText(Element inElement, String inPath, String inText, boolean inCdata) {

        inText = inText == null ? "" : inText;

        final List<Node> theNodes = inElement.selectNodes(inPath);
        for (Node aNode : theNodes) {
            setText(aNode, inText, inCdata);
        }

        return inElement.getDocument();
    }

    public static void setText(Node inNode, String inText) {
        setText(inNode, inText, false);
    }

    /**
     * Elements lose their existing text and CDATA children before the new content is added, while
     * child elements are kept. Attributes get the text directly. A null node or any other node
     * type is ignored, since -1 and other types match no case.
     */
    public static void setText(Node inNode, String inText, boolean inCdata) {

        final short theNodeType = inNode == null ? -1 : inNode.getNodeType();

        switch (theNodeType) {
            case Node.ELEMENT_NODE:
                final Element theElement = (Element) inNode;
                removeTextChildren(theElement);
                // With inCdata true the text goes into one CDATA section, otherwise into plain
                // text; a null text leaves the element with no text at all.
                if (inText != null && !inCdata) {
                    theElement.setText(inText);
                } else if (inText != null) {
                    theElement.add(DocumentHelper.createCDATA(inText));
                }
                break;

            case Node.ATTRIBUTE_NODE:
                inNode.setText(inText);
                break;
        }
    }

    /**
     * A null namespace requires an unprefixed element; otherwise the prefix must match exactly,
     * untrimmed. The name must not be null.
     */
    public static boolean isMatchingQName(Element inElement, String inNamespace, String inName) {

        final QName theQName = inElement.getQName();

        if (inNamespace == null && theQName.getNamespacePrefix().length() != 0) {
            return false;
        } else if (inNamespace != null && !inNamespace.equals(theQName.getNamespacePrefix())) {
            return false;
        } else if (!inName.equals(theQName.getName())) {
            return false;
        }

        return true;
    }

    public static Map<String, List<String>> getValueVariants(final boolean inUseUniquePath, Document... inDocuments) {

        final Map<String, List<String>> theResult = new LinkedHashMap<String, List<String>>();

        class Helper {

            void add(Node n) {

                // With plain paths repeated siblings share one key; with unique paths they are
                // told apart. Example: <a><b>1</b><b>2</b></a> gives "/a/b" -> [1, 2] normally,
                // but "/a/b[1]" -> [1] and "/a/b[2]" -> [2] with unique paths.
                final String thePath = inUseUniquePath ? n.getUniquePath() : n.getPath();

                List<String> theValues = theResult.get(thePath);
                if (theValues == null) {
                    theResult.put(thePath, theValues = new LinkedList<String>());
                }

                // Trimming means values that differ only in surrounding whitespace count as one
                // variant.
                final String theValue = n.getText().trim();

                if (!theValues.contains(theValue)) {
                    theValues.add(theValue);
                }
            }
        }

        final Helper h = new Helper();

        for (Document aDocument : inDocuments) {

            for (Node aNode : aDocument.selectNodes("//*")) {

                final Element anElement = (Element) aNode;

                h.add(anElement);

                for (Attribute anAttribute : anElement.attributes()) {
                    h.add(anAttribute);
                }
            }
        }

        return theResult;
    }

    /**
     * Each entry becomes the path, a newline, a tab, the list as printed by List.toString, and a
     * newline, for example "/a/b\n\t[1, 2]". The final trim removes the trailing newline.
     */
    public static String getValueVariantsAsText(final boolean inUseUniquePath, Document... inDocuments) {

        final Map<String, List<String>> theResult = getValueVariants(inUseUniquePath, inDocuments);

        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : theResult.entrySet()) {
            if (e.getValue().isEmpty()) {
                continue;
            }
            sb.append(e.getKey()).append("\n").append("\t").append(e.getValue()).append("\n");
        }

        return sb.toString().trim();
    }

    /**
     * Reads only the files directly inside the directory, without recursing, in the order
     * File.listFiles returns them. A missing path, or one that is not a directory, yields "".
     */
    public static String getValueVariantsAsText(File inPath, final boolean inUseUniquePath) {

        if (inPath == null || !inPath.exists() || !inPath.isDirectory()) {
            return "";
        }

        final File[] theFiles = inPath.listFiles();
        if (theFiles == null) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();

        final List<Document> docs = new LinkedList<Document>();

        for (File aFile : theFiles) {

            if (aFile.isDirectory()) {
                continue;
            }

            // A file that fails to parse is not fatal: a "# Ignoring ..." line with its path and
            // the exception is put before the result, and the remaining files are still used.
            try {
                docs.add(toDocument(aFile));
            } catch (Exception e) {
                sb.append("# ").append("Ignoring " + aFile.getAbsolutePath() + "; " + e).append('\n');
            }
        }

        return sb.append(getValueVariantsAsText(inUseUniquePath, docs.toArray(new Document[0]))).toString();
    }

    /**
     * Breadth-first traversal. A Document is replaced by its root element, so the Document node
     * itself never reaches the handler. An element's content nodes are queued before its
     * attributes. The walk ends as soon as the handler returns false.
     */
    public static void traversNodes(Node inNode, INodeHandler inNodeHandler) {
        final List<Node> theQueue = new LinkedList<Node>();

        inNode = inNode instanceof Document ? ((Document) inNode).getRootElement() : inNode;
        if (inNode != null) {
            theQueue.add(inNode);
        }

        while (!theQueue.isEmpty()) {

            final Node theNode = theQueue.remove(0);
            if (!inNodeHandler.handle(theNode)) {
                return;
            }

            if (theNode instanceof Element) {

                final Element theElement = (Element) theNode;
                final Iterator<Node> theIter = theElement.nodeIterator();
                while (theIter.hasNext()) {
                    theQueue.add(theIter.next());
                }

                final Iterator<Attribute> theAttributeIter = theElement.attributeIterator();
                while (theAttributeIter.hasNext()) {
                    theQueue.add(theAttributeIter.next());
                }
            }
        }
    }

    /**
     * Splits the traversal callback by node type. Element, attribute, text and CDATA nodes go to
     * their own methods, and every other type, such as comments or processing instructions, is
     * skipped with true so the walk continues.
     */
    public static abstract class AbstractNodeHandler implements INodeHandler {
        @Override
        public final boolean handle(Node inNode) {

            switch (inNode.getNodeType()) {
                case Node.ATTRIBUTE_NODE: {
                    final Attribute theAttribute = (Attribute) inNode;
                    return handleAttribute(theAttribute, theAttribute.getNamespace(), theAttribute.getName(), theAttribute.getValue());
                }
                case Node.ELEMENT_NODE: {
                    final Element theElement = (Element) inNode;
                    // Each element costs two scans of its parent's children, so a walk over wide
                    // sibling lists grows quadratically with their size.
                    final int theChildIndex = XmlUtils.getChildIndex(theElement, false);
                    final int theNamespacedChildIndex = XmlUtils.getChildIndex(theElement, true);
                    // The text passed is the element's getText value, not the text of the whole
                    // subtree.
                    return handleElement(theElement, theElement.getNamespace(), theElement.getName(), theElement.getText(), theChildIndex, theNamespacedChildIndex);
                }
                case Node.TEXT_NODE: {
                    return handleText(inNode.getParent(), inNode.getText());
                }
                case Node.CDATA_SECTION_NODE: {
                    return handleCdata(inNode.getParent(), inNode.getText());
                }
                default: {
                }
            }
            return true;
        }

        public boolean handleElement(Element inElement, Namespace inNamespace, String inName, String inText, int inChildIndex, int inNamespacedChildIndex) {
            return true;
        }

        public boolean handleAttribute(Attribute inAttribute, Namespace inNamespace, String inName, String inText) {
            return true;
        }

        public boolean handleText(Element inParent, String inText) {
            return true;
        }

        /**
         * By default CDATA is treated like text, so overriding handleText alone covers both.
         */
        public boolean handleCdata(Element inParent, String inText) {
            return handleText(inParent, inText);
        }
    }

    /**
     * Delegates to PathFinder with true.
     */
    public static List<Node> createNodes(Element inElement, String inPath) {
        return new PathFinder(inElement, inPath).collect(true);
    }

    /**
     * Returns every node of the subtree in breadth-first order, including text, comments and
     * attributes. A document contributes its root element's subtree, and null gives an empty list.
     */
    public static List<Node> getNodes(Node inNode) {

        inNode = inNode instanceof Document ? ((Document) inNode).getRootElement() : inNode;

        final List<Node> theResult = new LinkedList<Node>();

        try {
            traversNodes(inNode, new INodeHandler() {

                @Override
                public boolean handle(Node inNode) {
                    theResult.add(inNode);
                    return true;
                }
            });

        } catch (Exception e) {
            throw new IllegalStateException("Must never happen");
        }

        return theResult;
    }

    /**
     * Counts ancestor elements, so a topmost element has depth 0 and its children depth 1. Throws
     * on null.
     */
    public static int getDepth(Element inElement) {
        int depth = 0;

        while (inElement.getParent() != null) {
            depth++;
            inElement = inElement.getParent();
        }

        return depth;
    }

    /**
     * Lists the element and all descendant elements in breadth-first order; other node types are
     * filtered out.
     */
    public static List<Element> getElements(Element inElement) {

        final List<Element> theResult = new LinkedList<Element>();

        traversNodes(inElement, new INodeHandler() {

            @Override
            public boolean handle(Node inNode) {
                if (inNode instanceof Element) {
                    theResult.add((Element) inNode);
                }
                return true;
            }
        });

        return theResult;
    }

    /**
     * Keeps elements whose depth from their topmost ancestor equals inDepth. The depth is
     * absolute, not relative to inNode, and getDepth climbs the parents for every element visited.
     */
    private static List<Element> getElements(Node inNode, final int inDepth) {

        final List<Element> theElements = new LinkedList<Element>();

        try {
            traversNodes(inNode, new INodeHandler() {

                @Override
                public boolean handle(Node inNode) {
                    if (inNode instanceof Element && getDepth((Element) inNode) == inDepth) {
                        theElements.add((Element) inNode);
                    }
                    return true;
                }
            });

        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException();
        }

        return theElements;
    }

    /**
     * Gathers the attributes of every element at the given absolute depth within the walked
     * subtree, in breadth-first element order.
     */
    public static List<Attribute> getAttributes(Node inNode, int inParentElementDepth) {
        final List<Attribute> theAttributes = new LinkedList<Attribute>();

        for (Element anElement : getElements(inNode, inParentElementDepth)) {
            theAttributes.addAll(anElement.attributes());
        }

        return theAttributes;
    }

    /**
     * Counts the parent's children as getChildCount(Element, String) does, then subtracts one for
     * the element itself. A null element or one without a parent gives 0.
     */
    public static int getSiblingsCount(Element inElement, String inName) {
        return inElement == null || inElement.getParent() == null ? 0 : getChildCount(inElement.getParent(), inName) - 1;
    }

    /**
     * Counts the parent's children with the same prefix and name, minus the element itself.
     * Example: a parent with three <x> children gives 2 for each of them.
     */
    public static int getSiblingsCount(Element inElement) {
        return inElement == null || inElement.getParent() == null ? 0 : getChildCount(inElement.getParent(), inElement.getNamespacePrefix(), inElement.getName()) - 1;
    }

    public static int getChildCount(Element inParentElement, QName inQName) {
        return getChildCount(inParentElement, inQName.getNamespacePrefix(), inQName.getName());
    }

    /**
     * Matches children by prefix string and exact local name; a null or blank name gives 0 rather
     * than counting all children.
     */
    public static int getChildCount(Element inParentElement, String inNamespace, String inName) {
        if (inParentElement == null || isBlank(inName)) {
            return 0;
        }

        inNamespace = trimToEmpty(inNamespace);

        int theCount = 0;

        for (Element aChildElement : inParentElement.elements()) {
            if (aChildElement.getNamespacePrefix().equals(inNamespace) && aChildElement.getName().equals(inName)) {
                theCount++;
            }
        }

        return theCount;
    }

    /**
     * A null or blank name counts all element children. Otherwise a child counts only if its
     * Namespace equals the parent's and its local name matches, so same-named children in another
     * namespace are excluded.
     */
    public static int getChildCount(Element inParentElement, String inName) {
        if (inParentElement == null) {
            return 0;
        }

        int theCount = 0;

        for (Element aChildElement : inParentElement.elements()) {
            if (!isBlank(inName) && (!aChildElement.getNamespace().equals(inParentElement.getNamespace()) || !aChildElement.getName().equals(inName))) {
                continue;
            }
            theCount++;
        }

        return theCount;
    }

    /**
     * Both sides' prefixes are trimmed and null counts as "", so an unprefixed name matches a null
     * or blank QName prefix. A null QName or element gives false.
     */
    public static boolean isName(Element inElement, QName inQname) {
        return inQname == null ? false : isName(inElement, inQname.getNamespacePrefix(), inQname.getName());
    }

    private static boolean isName(Element inElement, String inNamespace, String inName) {
        return inElement == null || inName == null ? false :
                trimToEmpty(inElement.getQName().getNamespacePrefix()).equals(trimToEmpty(inNamespace)) && inElement.getQName().getName().equals(inName);
    }

    public static boolean isName(Attribute inAttribute, QName inQname) {
        return inQname == null ? false : isName(inAttribute, inQname.getNamespacePrefix(), inQname.getName());
    }

    private static boolean isName(Attribute inAttribute, String inNamespace, String inName) {
        return inAttribute == null || inName == null ? false :
                trimToEmpty(inAttribute.getQName().getNamespacePrefix()).equals(trimToEmpty(inNamespace)) && inAttribute.getQName().getName().equals(inName);
    }

    /**
     * Searches the attributes by trimmed prefix and exact local name, using isName; returns the
     * first match or null.
     */
    public static Attribute getAttribute(Element inParent, QName inName) {

        if (inParent == null) {
            return null;
        }

        for (final Attribute a : inParent.attributes()) {
            if (isName(a, inName)) {
                return a;
            }
        }

        return null;
    }

    /**
     * Returns the existing attribute when one matches, otherwise adds a new one with empty text,
     * so repeated calls never create duplicates.
     */
    public static Attribute getOrCreateAttribute(Element inParent, QName inName) {

        if (inParent == null) {
            return null;
        }

        final Attribute a = inParent == null ? null : getAttribute(inParent, inName);
        return a != null ? a : createAttribute(inParent, inName);
    }

    public static Attribute createAttribute(Element inParent, QName inName) {
        return createAttribute(inParent, inName, null);
    }

    /**
     * The value is trimmed and null becomes "", so " x " is stored as "x". The parent must not be
     * null because the attribute is added to it.
     */
    public static Attribute createAttribute(Element inParent, QName inName, String inText) {

        final Attribute theAttribute = DocumentHelper.createAttribute(inParent, inName, trimToEmpty(inText));
        inParent.add(theAttribute);

        return theAttribute;
    }

    public static Element createElement(Element inParent, QName inName) {
        return createElement(inParent, inName, null);
    }

    /**
     * A zero or negative count gives an empty list; Math.max keeps the initial capacity from going
     * negative.
     */
    public static List<Element> createElements(Element inParent, QName inName, String inText, int inCount) {

        List<Element> theElements = new ArrayList<Element>(Math.max(0, inCount));

        while (inCount-- > 0) {
            theElements.add(createElement(inParent, inName, inText));
        }
        return theElements;
    }

    /**
     * The element is created from the QName alone; a null text leaves it without text, and a null
     * parent leaves it detached.
     */
    public static Element createElement(Element inParent, QName inName, String inText) {
        final Element theElement = DocumentHelper.createElement(inName);

        if (inText != null) {
            theElement.setText(inText);
        }

        if (inParent != null) {
            inParent.add(theElement);
            theElement.setParent(inParent);
        }

        return theElement;
    }

    /**
     * True for null, "" and whitespace-only strings such as "  ".
     */
    public static boolean isBlank(String inValue) {
        return inValue == null || inValue.trim().isEmpty();
    }

    /**
     * Only null is replaced; an empty string is returned as it is.
     */
    public static String defaultString(String inValue, String inDefault) {
        return inValue == null ? inDefault : inValue;
    }

    public static String trimToEmpty(String inValue) {
        return inValue == null ? "" : inValue.trim();
    }

    /**
     * Compares prefixes exactly, without trimming, unlike isName; so " ns" does not match "ns".
     * Null arguments give false.
     */
    public static boolean isElementNameMatch(Element inElement, QName inQName) {
        if (inElement == null || inQName == null) {
            return false;
        }
        if (!inElement.getNamespacePrefix().equals(inQName.getNamespacePrefix())) {
            return false;
        }
        if (!inElement.getName().equals(inQName.getName())) {
            return false;
        }

        return true;
    }

    /**
     * Same exact prefix and local-name check as isElementNameMatch, for attributes.
     */
    public static boolean isAttributeNameMatch(Attribute inAttribute, QName inQName) {
        if (inAttribute == null || inQName == null) {
            return false;
        }
        if (!inAttribute.getNamespacePrefix().equals(inQName.getNamespacePrefix())) {
            return false;
        }
        if (!inAttribute.getName().equals(inQName.getName())) {
            return false;
        }

        return true;
    }

    /**
     * Return false to end traversNodes at once; no later node is visited.
     */
    public static interface INodeHandler {
        public boolean handle(Node inNode);
    }

    /**
     * starting with 1
     */
    public static Element getChildByIndex(Element inParent, QName inQName, int inTargetIndex) {
        int count = 1;
        for (Element aChildElement : getChildElements(inParent, inQName)) {
            if (count == inTargetIndex) {
                return aChildElement;
            }
            count++;
        }

        return null;
    }

    /*
	 * ################################################################################################ nested
	 * classes
	 * ################################################################################################
	 */

    public static class XmlValidationErrorHandler implements ErrorHandler {

        /**
         * Warnings are kept apart from errors, so isErrors ignores them.
         */
        public final List<SAXParseException> saxParseWarnings = new LinkedList<SAXParseException>();

        /**
         * Holds both errors and fatal errors, in the order reported.
         */
        public final List<SAXParseException> saxParseExceptions = new LinkedList<SAXParseException>();

        @Override
        public void error(SAXParseException exception) throws SAXException {
            saxParseExceptions.add(exception);
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            saxParseExceptions.add(exception);
            throw exception;
        }

        @Override
        public void warning(SAXParseException exception) throws SAXException {
            saxParseWarnings.add(exception);
        }

        /**
         * True once any warning has been recorded.
         */
        public boolean isWarnings() {
            return !saxParseWarnings.isEmpty();
        }

        public boolean isErrors() {
            return !saxParseExceptions.isEmpty();
        }

    }

}
