package app.control;

/**
 * Unchecked failure of a permission or device request, caught by MainActivity.startConnection.
 */
public final class ResultCallbackException extends RuntimeException
{
}
