/*
 * Reports errors to the user, using a message, an exception or both, with some variants also
 * ending the application.
 */
package com.teltevio.clientcore;

public interface IErrorHandler
{
    void showErrorMessageAndTerminate(String message, Exception e);
    void showGenericErrorMessageAndTerminate(Exception e);
    void showGenericErrorMessage(Exception e);
    void showErrorMessageAndTerminate(String message);
    void showErrorMessage(String message, Exception e);
}
