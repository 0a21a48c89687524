package com.teltevio.commons.items;

/**
 * Reads the instructions of a V1 recipe: {@code <instructions><step>text</step>...</instructions>}, where a
 * {@code <section>} (or {@code <title>}) child is a section title. Text that is not XML is read one line per paragraph.
 */
public class XMLInstructions {

    public static InstructionsList fromXML(String xml) {
        return new InstructionsList(XMLIngredients.parseParagraphs(xml));
    }
}
