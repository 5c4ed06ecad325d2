package oracle.cloud.messaging.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exception from {@code HttpURLConnection}
 *
 */
public class HttpException
  extends RestClientException
{
  //
  // Class constants
  //

  private static final long serialVersionUID = 1000000L;

  //
  // Class private methods
  //

  /**
   * Convert an {@code InputStream} to a {@code String}
   *
   * @param s The {@code InputStream}
   * @param charSet The character set that should be used when reading from the
   * {@code InputStream}
   *
   * @return The {@code String}
   *
   * @throws IOException If any sort of I/O error occurs while reading from {@code s}
   * @throws IllegalArgumentException If {@code s} is {@code null}
   * @throws IllegalArgumentException If {@code charSet} is {@code null}
   */
  private static String streamToString(InputStream s, String charSet)
    throws IOException
  {
    if (s == null)
      throw new IllegalArgumentException("s == null");
    if (charSet == null)
      throw new IllegalArgumentException("charSet == null");
    // The reader is not closed here. The caller owns the stream and closes it.
    InputStreamReader rdr = new InputStreamReader(s, charSet);
    StringWriter writer = new StringWriter();
    // Reads in chunks until end of stream, so the whole error body is held in memory.
    char[] buffer = new char[1024];
    int numRead;
    while ((numRead = rdr.read(buffer)) != -1)
      writer.write(buffer, 0, numRead);
    return writer.toString();
  }

  //
  // Class variables
  //

  /** The response code for the exception */
  private int responseCode = -1;

  /** The headers for the exception */
  private Map<String, List<String>> headers = null;

  /**
   * The error content. This will be {@code null} if there was no error content
   *
   */
  private String content = null;

  /**
   * The HttpURLConnection for the exception
   */
  private HttpURLConnection connection = null;

  /**
   * The error key, if available
   */
  private ErrorKey errorKey = null;

  /**
   * The exception class, if available
   */
  private String exceptionClass = null;

  /**
   * The exception message, if available
   */
  private String exceptionMessage = null;

  //
  // Constructor(s)
  //

  /** Instances disallowed */
  private HttpException()
  {
  }

  /**
   * Initialize an instance
   *
   * @param message The exception message
   */
  private HttpException(String message)
  {
    super(message);
  }

  //
  // Public class methods
  //

  /**
   * The correct way to create an instance
   *
   * @param connection The HttpURLConnection which had the error
   *
   * @return The instance
   *
   * @throws IOException If something goes wrong with extracting the error information
   * from {@code connection}
   */
  public static HttpException getInstance(HttpURLConnection connection)
    throws IOException
  {
    HttpException hexc;

    InputStream err = null;
    try
      {
        String errorContent = null;
        // The error stream is null when the server sent no body. The message then says "Null error
        // content".
        err = connection.getErrorStream();
        if (err != null)
          errorContent = HttpException.streamToString(err, "UTF-8");
        if (errorContent == null)
          hexc = new HttpException(connection.getResponseCode() + ": Null error content");
        else
          {

            hexc = new HttpException(connection.getResponseCode() + ": Error content: " +
              errorContent);
            // content stays null unless a body was read.
            hexc.content = errorContent;
            // Try to extract error information, assuming that the error stream follows the common
            // services JSON format
            try
              {
                // Parsing is best effort. Any failure leaves errorKey, exceptionClass and
                // exceptionMessage null, while the exception itself is still returned.
                Object errorResponse = JSONUtils.unmarshal(errorContent);
                if (errorResponse instanceof Map)
                  {
                    Map errorResponseMap = (Map) errorResponse;

                    Object errorCodeO = errorResponseMap.get("errorCode");
                    if (errorCodeO instanceof String)
                      try
                        {
                          // Strips the URN prefix, and the remainder must be an ErrorKey name. The
                          // substring is taken without checking that the prefix is present, so a
                          // code shorter or different from it fails, or yields a wrong name, and
                          // is swallowed below.
                          hexc.errorKey =
                            ErrorKey.valueOf
                              (((String) errorCodeO).substring(
                                "urn:oracle:cloud:errorcode:messaging:".length()));
                        }
                      catch (Exception exc)
                        {
                        }

                    Object exceptionClassO = errorResponseMap.get("exceptionClass");
                    if (exceptionClassO instanceof String)
                      hexc.exceptionClass = (String) exceptionClassO;

                    Object exceptionMessageO = errorResponseMap.get("exceptionMessage");
                    if (exceptionMessageO instanceof String)
                      hexc.exceptionMessage = (String) exceptionMessageO;
                  }
              }
            catch (Exception exc)
              {
              }
          }

        // These fields are set after parsing, so they are filled whatever the outcome of parsing
        // the body.
        hexc.connection = connection;
        hexc.responseCode = connection.getResponseCode();
        hexc.headers = connection.getHeaderFields();
        // getHeaders() promises a non-null value, so a null header map is replaced by an empty
        // one.
        if (hexc.headers == null)
          hexc.headers = new HashMap<String, List<String>>();

        return hexc;
      }
    finally
      {
        // Only the error stream is closed. The connection stays open until disconnect() is called.
        if (err != null)
          err.close();
      }
  }

  //
  // Public instance methods
  //

  /**
   * Return the response code
   *
   * @return The response code
   */
  public int getResponseCode()
  {
    return responseCode;
  }

  /**
   * Return the headers
   *
   * @return The headers. This will not be {@code null}.
   */
  public Map<String, List<String>> getHeaders()
  {
    return headers;
  }

  /**
   * Return the {@code ErrorKey} in the content, if available. This will be {@code null} if no
   * content was present or the content did not contain an error code
   *
   * @return The {@code ErrorKey}
   */
  public ErrorKey getErrorKey()
  {
    return errorKey;
  }

  /**
   * Return the error content, if any
   *
   * @return The error content. This will be {@code null} if no content was present
   */
  public String getContent()
  {
    return content;
  }

  /**
   * Return the exception class
   *
   * @return The exception class
   */
  public String getExceptionClass()
  {
    return exceptionClass;
  }

  /**
   * Return the exception message
   *
   * @return The exception message
   */
  public String getExceptionMessage()
  {
    return exceptionMessage;
  }

  /**
   * Disconnect the {@code HttpURLConnection} from which this instance was created. This is an
   * important thing to do when the connection will not be reused
   */
  public void disconnect()
  {
    // The connection is always set by getInstance, the only public way to create an instance.
    connection.disconnect();
  }
}
