/*
 * Holds instruction paragraphs in order, sharing the list with callers, and can tell whether a
 * picture is used by one of them.
 */
package com.teltevio.commons.items;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InstructionsList {
    private List<RecipeParagraph> _paragraphs = new ArrayList<>();

    public InstructionsList() {
    }

    public InstructionsList(List<RecipeParagraph> paragraphs) {
        _paragraphs = paragraphs;
    }

    public List<RecipeParagraph> getAllAsFlatList() {
        return _paragraphs;
    }

    /**
     * A null idPic matches nothing and gives false; otherwise the first paragraph whose picture id
     * equals it ends the scan with true.
     */
    public boolean containPicture(UUID idPic) {
        for (RecipeParagraph p : _paragraphs) {
            if (idPic != null && idPic.equals(p.getIdPic()))
                return true;
        }
        return false;
    }
}
