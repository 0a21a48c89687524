/*
 * Checked exception for an invalid licence, carrying a short title and a longer explanation that
 * the getters expose.
 */
package com.teltevio.clientcore;

public class InvalidLicenceException extends Exception
{
    private String m_errorTitle;
    private String m_errorExplain;

    /**
     * Neither text is passed to Exception, so getMessage() returns null.
     */
    public InvalidLicenceException(String errorTitle, String errorExplain)
    {
        m_errorTitle = errorTitle;
        m_errorExplain = errorExplain;
    }

    public String getErrorTitle()
    {
        return m_errorTitle;
    }

    public String getErrorExplain()
    {
        return m_errorExplain;
    }
}
