/*
 * Parses the ingredient text of a recipe into a list of paragraphs, each flagged as a section
 * title or not, and XMLInstructions runs the same parsing for instructions. Blank input gives an
 * empty list. Input that does not parse as XML is split into lines instead. For XML, each direct
 * child of the root with non-blank text becomes one paragraph, and loose text or CDATA between the
 * children is split into lines as well.
 */
package com.teltevio.commons.items;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the ingredients of a V1 recipe: {@code <ingredients><ingredient>text</ingredient>...</ingredients>}, where a
 * {@code <section>} (or {@code <title>}) child is a section title. Text that is not XML is read one line per paragraph.
 */
public class XMLIngredients {

    public static IngredientList fromXML(String xml) {
        return new IngredientList(parseParagraphs(xml));
    }

    /**
     * Package-private so that XMLInstructions.fromXML can build its list with exactly the same
     * rules.
     */
    static List<RecipeParagraph> parseParagraphs(String xml) {
        List<RecipeParagraph> paragraphs = new ArrayList<>();
        if (StringUtils.isBlank(xml))
            return paragraphs;
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE declaration makes the parse throw, so such input takes the plain-text
            // path below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // A DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones, so
            // malformed input still lands in the catch.
            builder.setErrorHandler(new DefaultHandler());
            // Trimming matters because whitespace before an XML declaration is itself a parse
            // error.
            root = builder.parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
        } catch (Exception notXml) {
            // For example, "2 eggs\n\n100 g flour" gives two paragraphs, and the empty line
            // between them is dropped.
            addLines(paragraphs, xml);
            return paragraphs;
        }
        // Only direct children are visited; text in deeper elements is folded into its child's
        // text content, and comments and processing instructions are skipped.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            String text = StringUtils.trimToEmpty(n.getTextContent());
            if (n.getNodeType() == Node.ELEMENT_NODE && !text.isEmpty()) {
                String name = n.getNodeName();
                // For example, <section> Dough </section> gives the title paragraph "Dough", while
                // <ingredient>2 eggs</ingredient> gives a plain one.
                paragraphs.add(new RecipeParagraph(text, name.equals("section") || name.equals("title")));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                addLines(paragraphs, text);
            }
        }
        return paragraphs;
    }

    private static void addLines(List<RecipeParagraph> paragraphs, String text) {
        // Splits on LF or CRLF; a lone CR does not start a new line.
        for (String line : text.split("\\r?\\n")) {
            if (StringUtils.isNotBlank(line))
                paragraphs.add(new RecipeParagraph(line.trim(), false));
        }
    }
}
