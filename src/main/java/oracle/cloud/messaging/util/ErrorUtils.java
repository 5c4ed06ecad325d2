package oracle.cloud.messaging.util;

import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ResourceAllocationException;
import javax.jms.TransactionInProgressException;
import javax.jms.TransactionRolledBackException;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.common.DestinationException;
import oracle.cloud.messaging.common.DestinationExistsException;
import oracle.cloud.messaging.common.DestinationNotFoundException;
import oracle.cloud.messaging.common.ErrorResponseException;

/**
 * Common utilities for service interaction error handling
 *
 */
public class ErrorUtils
{
  //
  // Class variables
  //
  
  /**
   * Logger for this class
   */
  private static final Logger logger = Logger.getLogger(ErrorUtils.class.getName());

  /**
   * The outer HashMap is keyed by Locale and contains HashMaps which map an {@code ErrorKey}
   * to a {@code MessageFormat}.
   */
  private static final HashMap<Locale,EnumMap<ErrorKey,MessageFormat>> errorMessageFormatMap =
    new HashMap<Locale,EnumMap<ErrorKey,MessageFormat>>();

  /**
   * Holds the messages that contain no {n} placeholder, so they are returned as they are without
   * going through MessageFormat, which would treat their quotes and braces as syntax. A key
   * appears in at most one of the two maps for a given locale.
   */
  private static final HashMap<Locale,EnumMap<ErrorKey,String>> errorMessageStringMap =
    new HashMap<Locale,EnumMap<ErrorKey,String>>();
  
  /**
   * The base of the resource bundle used to store the error message formats for each supported
   * {@code Locale}
   */
  private static final String errorMessageBase =
    "oracle.cloud.messaging.properties.localization.ErrorMessages";
  
  /**
   * Maps a requested locale to the locale whose bundle actually supplied its messages. ROOT maps
   * to the default locale, and a supported locale that fell back to the base bundle maps to the
   * default locale as well.
   */
  private static final HashMap<Locale,Locale> localeMap = new HashMap<>();
  
  /**
   * Map from exception message to acceptable message
   */
  private static final TreeMap<String,String> exceptionMessageMap;
  
  /**
   * Fills every map exactly once, at class load time, and nothing writes to them afterwards. That
   * is why lookups can run without locks. A missing base bundle makes getBundle throw here, so
   * class initialization fails rather than leaving empty maps.
   */
  static
    {
      // Do this before creating the errorMessageMaps below
      LocaleUtil lu = LocaleUtil.getInstance();

      // Make sure we *always* have the ROOT Locale in the errorMessageFormatMap
      addFormatsForLocale(Locale.ROOT);
      // The Locale will be a synonym for the default Locale, for which the ROOT locale is also
      // a synonym
      localeMap.put(Locale.ROOT, lu.getDefaultLocale());

      // Add all the rest
      Enumeration<Locale> locales = LocaleUtil.getInstance().getSupportedLocales();
      // The lookup maps are keyed by the requested locale, not by the locale of the bundle that
      // was found. Each supported locale therefore gets its own entry even when several of them
      // share one bundle.
      while (locales.hasMoreElements())
        {
          Locale supportedLocale = locales.nextElement();
          Locale bundleLocale = addFormatsForLocale(supportedLocale);
          // Make sure nothing funny happened.
          if (Locale.ROOT.equals(bundleLocale))
            // We just received the ROOT locale.  This would have meant that Java didn't have *any*
            // translation for the supportedLocale, so we'll redirect errorLocale() calls so that
            // *this* locale gets the default locale
            bundleLocale = lu.getDefaultLocale();
          // If a supported locale resolved only to the base bundle, errorLocale() reports the
          // default locale for it instead of ROOT.
          localeMap.put(supportedLocale, bundleLocale);
        }
      
      // Only exception messages listed as keys here are passed through to clients. Every other
      // message is replaced by a generic text in sanitizedMessage.
      exceptionMessageMap = new TreeMap<>();
      
      exceptionMessageMap.put("Connection refused", "Connection refused");
    }

  //
  // Class private methods
  //

  /**
   * Create the error formats for a locale
   *
   * @param locale The Locale
   *
   * @return The Locale from which the error format strings were taken (which may differ from the
   *         requested {@code Locale} if a suitable match was not found in those available)
   */
  private static Locale addFormatsForLocale(Locale locale)
  {
    // Get the errorMessageBundle for this Locale and check it out
    ResourceBundle errorMessageBundle =
      ResourceBundle.getBundle(errorMessageBase, locale);
    // ResourceBundle.getBundle may fall back to a parent bundle. For example, a request for fr_CA
    // can return the fr bundle, or the base bundle, whose locale is ROOT.
    Locale bundleLocale = errorMessageBundle.getLocale();
    if (bundleLocale == null)
      logger.log(Level.SEVERE,
        "Locale for error message bundle for '" + locale + "' had null locale?");
    else
      {
        if (!bundleLocale.equals(locale))
          logger.log
            (Level.WARNING,
             "Locale for error message bundle for '" + locale + "' was '"  + bundleLocale +
             "'; using '" + bundleLocale + "' for '" + locale + "'");
      }

    // Create new format map
    EnumMap<ErrorKey,MessageFormat> emf = new EnumMap<ErrorKey,MessageFormat>(ErrorKey.class);
    // The maps are registered before they are filled. A key that fails below is simply absent, and
    // the lookup then returns null for it.
    errorMessageFormatMap.put(locale, emf);
    
    // String map
    EnumMap<ErrorKey,String> ems = new EnumMap<ErrorKey,String>(ErrorKey.class);
    errorMessageStringMap.put(locale, ems);
    
    // Every ErrorKey must exist in the bundle. getString throws MissingResourceException for an
    // absent key, which aborts class initialization, so the null check below never sees a missing
    // key.
    for (ErrorKey key : ErrorKey.values())
      {
        // The regex decides the kind of message. "No queue {0}" contains an argument index and
        // becomes a MessageFormat. "Failed" has none, or only something like "{x}", and is stored
        // as a plain String.
        String format = errorMessageBundle.getString(key.toString());
        if (format != null)
          // Is it a format?
          if (format.matches(".*\\{(0|[1-9][0-9]*)\\}.*"))
            // Yes.  Put it in as a formatter.
            try
              {
                emf.put(key, new MessageFormat(format));
              }
            catch (IllegalArgumentException iaexc)
              {
                // A malformed pattern is logged and skipped, so errorMessage later returns null
                // for that key in this locale.
                logger.log(Level.SEVERE,
                  "Error message format for error key '" + key + "' is '" + format + "'", iaexc);
              }
          else
          // Not a format but we have a message; note that
            ems.put(key, format);
        else
          logger.log(Level.SEVERE, "No error message for error key '" + key + "'");
      }
    
    // The caller compares this result to ROOT to detect a locale that has no translation of its
    // own.
    return bundleLocale;
  }

  //
  // Constructor
  //

  /**
   * Instances disallowed
   */
  private ErrorUtils()
  {
  }

  //
  // Public class methods
  //
  
  /**
   * Return the {@code String} corresponding to the {@code ErrorKey} and parameters
   * in the default {@code Locale}.
   *
   * @param key The {@code ErrorKey}
   * @param params The parameters for the error message format
   *
   * @return The {@code String}.  This will be {@code null} if no message could be produced.
   *
   * @throws IllegalArgumentException If {@code key} was {@code null} or
   * {@code params} was {@code null}
   */
  public static String errorMessage(ErrorKey key, String... params)
  {
    // ROOT is the key under which the default locale's messages were loaded at startup.
    return errorMessage(Locale.ROOT, key, params);
  }


  /**
   * Return the {@code String} corresponding to the {@code ErrorKey} and parameters
   * in the requested {@code Locale}.
   *
   * @param locale The {@code Locale}. If {@code null} the default locale will be used.
   * @param key The {@code ErrorKey}
   * @param params The parameters for the error message format
   *
   * @return The {@code String}. This will {@code null} if we couldn't find a suitable {@code Locale}
   *    or if invalid parameters were passed to the message format.
   * @throws IllegalArgumentException If {@code key} was {@code null} or
   * {@code params} was {@code null}
   */
  public static String errorMessage (Locale locale, ErrorKey key, String... params)
  {
    if (key == null)
      throw new IllegalArgumentException("key == null");
    if (params == null)
      throw new IllegalArgumentException("params == null");
    // A null locale is treated as ROOT, so the caller gets the default messages.
    if (locale == null)
      locale = Locale.ROOT;

    String errorMessage = null;

    // Get the hashmap corresponding to the Locale
    EnumMap<ErrorKey,MessageFormat> emf = errorMessageFormatMap.get(locale);
    // The two maps are always registered together, so ems is non-null whenever emf is.
    EnumMap<ErrorKey,String> ems = errorMessageStringMap.get(locale);
    // If we can't get one (which has to mean that we couldn't get a resource bundle
    // corresponding to the locale when the class was initialized), then this is a brain dead
    // error
    if (emf == null)
      logger.log(Level.SEVERE, "Locale " + locale +
        " had no error message resource bundle when the class was initialized");
    else
      {
        // Get the format from {@code emf} for the {@code key}
        MessageFormat format = emf.get(key);
        if (format == null)
          {
            // Derive the error message from the String map
            errorMessage = ems.get(key);
            // A key is absent from both maps only when its pattern failed to compile at
            // initialization.
            if (errorMessage == null)
              logger.log(Level.SEVERE,
                "Key '" + key + "' has no assigned error message format or String",
                new IllegalArgumentException("Bad key"));
          }
        else
          {
            // Now format the message
            try
              {
                // Extra params are ignored and missing indexes stay as literal "{n}" text. A null
                // result here therefore comes only from format errors, not from the number of
                // params.
                errorMessage = format.format(params, new StringBuffer(), null).toString();
              }
            catch (IllegalArgumentException iaexc)
              {
                logger.log
                  (Level.WARNING, "Exception instantiating format for key '" + key + "'", iaexc);
              }
          }
      }

    return errorMessage;
  }


  /**
   * Return the {@code Locale} which should be used for validation errors.
   *
   * @param locale The {@code Locale} of the message being localized
   * @return The locale which should be used.  This will be the best corresponding {@code Locale}
   *   that has an error string resource bundle associated with it in {@code locale} or possibly
   *   {@code null} if {@code locale} was {@code null}
   */
  public static Locale errorLocale(Locale locale)
  {
    if (locale == null)
      return null;
    // Locales that were not in the supported set at initialization return null.
    return localeMap.get(locale);
  }

  /**
   * Return the string corresponding to the error response
   *
   * @param errorResponse The error response
   *
   * @return the error string
   *
   * @throws IllegalArgumentException If {@code errorResponse} was {@code null}
   */
  public static String errorMessage (ErrorResponse errorResponse)
  {
    if (errorResponse == null)
      throw new IllegalArgumentException("errorResponse == null");
    return errorMessage(errorResponse.getKey(), errorResponse.getParameters());
  }

  /**
   * Parse an encoded error of the form key[,param[,param...]], where {@code ,} and {@code \}
   * within parameters are escaped with {@code \}
   *
   * @param encodedError The encoded error
   *
   * @return An {@code ErrorResponseException} with the relevant information. If the key cannot
   * be parsed, the key {@code operationFailed} is used.
   */
  private static ErrorResponseException encodedErrorResponse(String encodedError)
  {
    if (encodedError == null)
      throw new IllegalArgumentException("encodedError == null");

    // The error key
    ErrorKey key;
    // Parameters (for succesful parse)
    String[] parameters = null;
    
    // We first need to see if we can parse the encodedError
    //
    // Find the first ,
    int commaIndex = encodedError.indexOf(',');
    // With no comma the whole string is the key, so the result carries no parameters.
    if (commaIndex == -1)
      // No comma.  Just try to parse the key
      try
        {
          key = ErrorKey.valueOf(encodedError);
        }
      catch (IllegalArgumentException iaexc)
        {
          logger.log(Level.WARNING, "Bad encoded ErrorKey '" + encodedError + "'", iaexc);
          // Got to return something
          key = ErrorKey.operationFailed;
        }
    else
      {
        // Got possible parameters.  Try to parse the first bit
        String encodedKey = encodedError.substring(0, commaIndex);

        // A bad key becomes operationFailed, and its parameters are dropped because they belong to
        // a key that is unknown.
        boolean parseParameters;

        try
          {
            key = ErrorKey.valueOf(encodedKey);
            parseParameters = true;
          }
        catch (IllegalArgumentException iaexc)
          {
            logger.log(Level.WARNING, "Bad encoded ErrorKey '" + encodedKey + "' in encoded error '" +
              encodedError + "'", iaexc);
            // Got to return something
            key = ErrorKey.operationFailed;
            parseParameters = false;
          }

        if (parseParameters)
          {
            // Unescape
            StringBuilder encodedParameters = new StringBuilder(encodedError.substring(commaIndex + 1));
            // The scan unescapes the buffer in place. searchFrom skips over a character just
            // unescaped, so "\,\," is not read again. For "a\,b,c" the result is ["a,b", "c"].
            LinkedList<String> parameterList = new LinkedList<String>();
            int searchFrom = 0;
            while (true)
              {
                commaIndex = encodedParameters.indexOf(",", searchFrom);
                int backslashIndex = encodedParameters.indexOf("\\", searchFrom);

                // Is there another , or additional character?
                if (commaIndex == -1 && backslashIndex == -1)
                  {
                    // Whatever is left is the last parameter. A trailing comma, as in "k,a,",
                    // yields ["a", ""].
                    parameterList.add(encodedParameters.toString());
                    break;
                  }
                
                int index;
                if (commaIndex == -1)
                  index = backslashIndex;
                else
                  if (backslashIndex == -1)
                    index = commaIndex;
                  else
                    // Got to check
                    if (backslashIndex < commaIndex)
                      index = backslashIndex;
                    else
                      index = commaIndex;

                // If index is at the end of the string, then we had an unescaped \ at the end
                // of encodedError.  That's a problem.
                if (index == backslashIndex)
                  if (index == encodedParameters.length() - 1)
                    {
                      logger.log(Level.WARNING,
                        "Unescaped \\ at the end of encoded error '" + encodedError + "'");
                      // Any escaping error discards all parameters, and only the key is kept.
                      parameterList = null;
                      break;
                    }
                  else
                    {
                      // Got to get the character after the \
                      char escaped = encodedParameters.charAt(index + 1);
                      if (escaped == ',' || escaped == '\\')
                        {
                          // Removes the backslash so that the escaped character stays as a literal
                          // and the search resumes just after it.
                          encodedParameters.deleteCharAt(index);
                          searchFrom = index + 1;
                        }
                      else
                        {
                          logger.log(Level.WARNING,
                            "Illegal escape sequence in encoded error '" + encodedError + "'");
                          parameterList = null;
                          break;
                        }
                    }
                else
                  {
                    // An unescaped comma ends a parameter. The buffer is trimmed so that later
                    // indexes are relative to the next parameter.
                    parameterList.add(encodedParameters.substring(0, index));
                    encodedParameters.delete(0, index + 1);
                    searchFrom = 0;
                  }
              }

            if (parameterList != null)
              {
                // We've got the parameterList.  Create a String array to hold it, add it, and turn
                // the array into parameters.
                parameters = new String[parameterList.size()];
                parameterList.toArray(parameters);
              }
          }
      }

    // Return an ErrorResponseException
    ErrorResponseException erexc;
    // A null here means either no parameters were present or the parsing failed. Both cases use
    // the key-only constructor.
    if (parameters == null)
      erexc = new ErrorResponseException(key);
    else
      erexc = new ErrorResponseException(key, parameters);
    return erexc;
  }

  /**
   * Extract error information from an {@code MessagingException}
   *
   * @param mexc The received exception
   *
   * @return An {@code ErrorResponseException} with the relevant information, or
   * {@code null} if the received exception doesn't appear contain error information from
   * the application.
   */
  public static ErrorResponseException encodedErrorResponse(MessagingException mexc)
  {
    if (mexc == null)
      return null;
    
    Throwable cause = mexc.getCause();
    
    // Only a JMSException cause is examined. Any other cause, or none at all, gives null.
    if (cause instanceof JMSException)
      return encodedErrorResponse((JMSException) cause);

    return null;
  }

  /**
   * Extract error information from a {@code JMSException}
   *
   * @param jmsexc The received exception
   *
   * @return An {@code ErrorResponseException} with the relevant information, or
   * {@code null} if the received exception doesn't appear contain error information from
   * the application.
   */
  public static ErrorResponseException encodedErrorResponse(JMSException jmsexc)
  {
    if (jmsexc == null)
      return null;
    
    Throwable cause = jmsexc.getCause();
    
    // The in-process case: the service's exception travels as the cause itself.
    if (cause instanceof ErrorResponseException)
      return (ErrorResponseException) cause;

    if (cause != null)
      {
        String msg = cause.getMessage();

        // The remote case: only the string form "class: message" of the exception arrives, so the
        // key and parameters are recovered by parsing the text after this prefix.
        String errorResponsePrefix = "oracle.cloud.messaging.common.ErrorResponseException: ";
        
        if (msg != null && msg.startsWith(errorResponsePrefix))
          return encodedErrorResponse(msg.substring(errorResponsePrefix.length()));
      }
    
    return null;
  }

  /**
   * Extract error information from a {@code JMSException} and turn it into a {@code JMSException}
   * with an exposable message.
   *
   * @param jmsexc The received exception
   *
   * @return The transformed exception.
   */
  public static JMSException transformedException(JMSException jmsexc)
  {
    ErrorResponseException erexc = encodedErrorResponse(jmsexc);

    JMSException xformed;
    if (erexc != null)
      {
        // The key's localized text is exposed, and the original ErrorResponseException stays
        // attached as the cause.
        xformed = messagedJMSException(errorMessage(erexc), jmsexc);
        // initCause works here only because the new exception was built without a cause. A second
        // call would throw IllegalStateException.
        xformed.initCause(erexc);
      }
    else
      {
        // Create a message appropriate for including in an exception
        String sanitizedMessage = sanitizedMessage(jmsexc);
        // Presumably something other than normal.  Log it.
        log(sanitizedMessage, jmsexc);
        // The original jmsexc is not attached, so its details reach only the log. The log
        // reference in the message links the two.
        xformed = messagedJMSException(sanitizedMessage, jmsexc);
      }

    return xformed;
  }

  /**
   * Log a message.
   *
   * @param sanitizedMessage An exposable, unique, informational message.
   * 
   * @param tbl The Throwable
   *
   */
  public static void log(String sanitizedMessage, Throwable tbl)
  {
    if (sanitizedMessage == null)
      sanitizedMessage = "";
    if (tbl == null)
      logger.log(Level.INFO, sanitizedMessage);
    else
      logger.log(Level.INFO, sanitizedMessage, tbl);
  }

  /**
   * Create a {@code JMSException} with the supplied message that is the same class as the
   * passed {@code JMSException}.
   *
   * @param message The message
   * @param jmsexc The exception to use for the basis of the instance
   *
   * @return The new exception
   */
  private static JMSException messagedJMSException(String message, JMSException jmsexc)
  {
    // Order matters only where types overlap. Each listed type is a direct JMSException subclass,
    // and anything unmatched falls back to plain JMSException.
    if (jmsexc instanceof javax.jms.IllegalStateException)
      return new javax.jms.IllegalStateException(message);
    if (jmsexc instanceof InvalidClientIDException)
      return new InvalidClientIDException(message);
    if (jmsexc instanceof InvalidDestinationException)
      return new InvalidDestinationException(message);
    if (jmsexc instanceof InvalidSelectorException)
      return new InvalidSelectorException(message);
    if (jmsexc instanceof JMSSecurityException)
      return new JMSSecurityException(message);
    if (jmsexc instanceof MessageEOFException)
      return new MessageEOFException(message);
    if (jmsexc instanceof MessageFormatException)
      return new MessageFormatException(message);
    if (jmsexc instanceof MessageNotReadableException)
      return new MessageNotReadableException(message);
    if (jmsexc instanceof MessageNotWriteableException)
      return new MessageNotWriteableException(message);
    if (jmsexc instanceof ResourceAllocationException)
      return new ResourceAllocationException(message);
    if (jmsexc instanceof TransactionInProgressException)
      return new TransactionInProgressException(message);
    if (jmsexc instanceof TransactionRolledBackException)
      return new TransactionRolledBackException(message);
    return new JMSException(message);
  }
  
  /**
   * Return a sanitized version of the information in the provided exception, including
   * information uniquely identifying the exception, which can be used by the client when
   * reporting the problem
   *
   * @param tbl The exception
   *
   * @return The sanitized exception information
   */
  public static String sanitizedMessage(Throwable tbl)
  {
    // First try to get a sanitized exception reference.
    String randomId;
    try
      {
        // The random ID distinguishes each occurrence of an error. The hash below groups
        // occurrences that have the same class and message.
        RandomStringGenerator rsg = new RandomStringGenerator();
        // We want just four random bytes
        rsg.setNumBytes(4);
        randomId = rsg.getRandomString();
      }
    catch (Exception exc)
      {
        logger.log(Level.WARNING, "Computation of random ID failed", exc);
        // When random generation fails, the millisecond time keeps the reference roughly unique.
        randomId = Long.toString(System.currentTimeMillis());
      }
    
    String exceptionHash;
    // tbl must not be null, because getMessage is called on it without a check.
    String message = tbl.getMessage();
    try
      {
        // Next, try to get a hashed message
        MessageDigest md = MessageDigest.getInstance("SHA");
        // Hashes "class/message", or just the class name when there is no message, so the same
        // failure always yields the same suffix.
        md.update(
          (message == null ? (tbl.getClass().getName()) : (tbl.getClass().getName() + "/" + message))
            .getBytes("UTF-8"));
        exceptionHash = "_" + ByteUtils.bytesToHexPairs(md.digest());
      }
    catch (Exception exc)
      {
        logger.log(Level.WARNING, "Computation of exception hash failed", exc);
        // An empty hash leaves the reference as the random ID alone.
        exceptionHash = "";
      }

    // Unlisted messages are never shown. The result has the form "Internal error; log reference:
    // <id>_<hex>".
    if (message != null && exceptionMessageMap.containsKey(message))
      message = exceptionMessageMap.get(message);
    else
      message = "Internal error";
    
    return message + "; log reference: " + randomId + exceptionHash;
  }

  /**
   * Create a {@code JMSException} with a message and wrapping throwable
   *
   * @param message The message
   * @param tbl The {@code Throwable} that was the reason why the {@code JMSException} is being
   * thrown
   *
   * @return The exception. This will not be {@code null}
   */
  public static JMSException wrappingJMSException(String message, Throwable tbl)
  {
    return wrappingJMSException(message, tbl, null);
  }

  /**
   * Create a {@code JMSException} of the specified class with a message and wrapping throwable
   *
   * @param message The message
   * @param tbl The {@code Throwable} that was the reason why the {@code JMSException} is being
   *   thrown. This may be {@code null}.
   * @param jmsexcclass The {@code JMSException} class that should be instantiated for the returned
   *   exception.  This may be {@code null}, in which case a {@code JMSException} will be returned
   *   
   * @return The exception. This will not be {@code null}
   * @throws IllegalArgumentException If {@code jmsexcclass} is not {@code JMSException}
   *   or a subclass of {@code JMSException}
   */
  public static JMSException wrappingJMSException(String message, Throwable tbl, Class jmsexcclass)
  {
    if (message == null)
      message = "";
    if (jmsexcclass == null)
      jmsexcclass = JMSException.class;
    
    // Rejects classes outside the JMSException hierarchy before any instance is built.
    if (!JMSException.class.isAssignableFrom(jmsexcclass))
      throw new IllegalArgumentException
        ("'" + jmsexcclass.getName() + "' is not a subclass of JMSException");

    JMSException jmsexc;
    
    // A subclass of one of these types is given the nearest listed type, not its own class,
    // because only these constructors are called.
    if (javax.jms.IllegalStateException.class.isAssignableFrom(jmsexcclass))
      jmsexc = new javax.jms.IllegalStateException(message);
    else
      if (InvalidClientIDException.class.isAssignableFrom(jmsexcclass))
        jmsexc = new InvalidClientIDException(message);
      else
        if (InvalidDestinationException.class.isAssignableFrom(jmsexcclass))
          jmsexc = new InvalidDestinationException(message);
        else
          if (InvalidSelectorException.class.isAssignableFrom(jmsexcclass))
            jmsexc = new InvalidSelectorException(message);
          else
            if (JMSSecurityException.class.isAssignableFrom(jmsexcclass))
              jmsexc = new JMSSecurityException(message);
            else
              if (MessageEOFException.class.isAssignableFrom(jmsexcclass))
                jmsexc = new MessageEOFException(message);
              else
                if (MessageFormatException.class.isAssignableFrom(jmsexcclass))
                  jmsexc = new MessageFormatException(message);
                else
                  if (MessageNotReadableException.class.isAssignableFrom(jmsexcclass))
                    jmsexc = new MessageNotReadableException(message);
                  else
                    if (MessageNotWriteableException.class.isAssignableFrom(jmsexcclass))
                      jmsexc = new MessageNotWriteableException(message);
                    else
                      if (ResourceAllocationException.class.isAssignableFrom(jmsexcclass))
                        jmsexc = new ResourceAllocationException(message);
                      else
                        if (TransactionInProgressException.class.isAssignableFrom(jmsexcclass))
                          jmsexc = new TransactionInProgressException(message);
                        else
                          if (TransactionRolledBackException.class.isAssignableFrom(jmsexcclass))
                            jmsexc = new TransactionRolledBackException(message);
                          else
                            jmsexc = new JMSException(message);
    // Attached only when present, because the new exception has no cause yet and initCause may be
    // called just once.
    if (tbl != null)
      jmsexc.initCause(tbl);
    return jmsexc;
  }


  /**
   * Return a safe destination exception
   *
   * @param dexc The destination exception that was received. This may be {@code null}.
   *
   * @return the safe destination exception. This will be of the same class as {@code dexc} or
   *   {@code null} if {@code dexc} was {@code null}.
   */
  public static DestinationException sanitizedDestinationException
    (DestinationException dexc)
  {
    if (dexc == null)
      return null;

    DestinationException sdexc;

    if (dexc instanceof DestinationNotFoundException)
      sdexc = new DestinationNotFoundException(dexc.getMessage());
    else
      if (dexc instanceof DestinationExistsException)
        sdexc = new DestinationExistsException(dexc.getMessage());
      else
        sdexc = new DestinationException(dexc.getMessage());

    // A new instance is built rather than the received one being returned, so only the message and
    // destination are carried over, and the cause and stack trace are left behind.
    if (dexc.getDestination() != null)
      sdexc.setDestination(dexc.getDestination());

    return sdexc;
  }
}
