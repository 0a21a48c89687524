/*
 * Reads and appends recent email address strings, reporting failures as DAOException.
 */
package com.teltevio.clientcore.data;

import java.util.List;

public interface IRecentEmailsDAO {
    List<String> getRecentEmails() throws DAOException;

    void insertRecentEmail(String recentEmail) throws DAOException;
}
