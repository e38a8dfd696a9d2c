package com.rentatix.aurasmasdk.util;

import android.util.Log;

import com.rentatix.aurasmasdk.errors.RentatixException;

/**
 * Acts as a wrapper for the Android Log class for the purpose of limiting the contents of what is logged in production builds.
 */
public class ALog
{
	public static final boolean GLOBAL_ALLOW = true;
	public static final String GLOBAL_PREFIX = "AUR";

	public final boolean localAllow;
	
	private final String tag;

	/**
	 * Creates an ALog with the provided tag that will respect the global allow constant defined by this class.  Will be tagged with global tag value.
	 * @param tag The string that will be used to tag the log messages.
	 */
	public ALog(String tag)
	{
		// Uses a local allow flag of true.
		this(tag, true);
	}
	
	/**
	 * Creates an ALog with the provided tag and a local allow flag.  Will be tagged with global prefix.
	 * @param tag The string that will be used to tag the log messages.
	 * @param allow The local allow flag stored by this ALog.
	 */
	public ALog(String tag, boolean allow)
	{
		localAllow = allow;
		// %1s and %2s are minimum field widths, not argument positions, so the arguments bind in
		// order. A one-character tag is padded, so "x" gives "AUR- x", while "res" gives
		// "AUR-res".
		this.tag = String.format("%1s-%2s", GLOBAL_PREFIX, tag);
	}
	
	/**
	 * Checks whether or not verbose, debug and info logging is enabled. It is currently always disabled.
	 * @return Returns true if logging is enabled
	 */
	private boolean logEnabled()
	{
		// Because this returns a constant false, the verbose, debug and info bodies never run.
		// Only error, startupError and warn reach the system log.
		return false;
	}
	
	/**
	 * Returns a strings, associated with throwable, which can be logged. 
	 * @param t error to be converted
	 * @return a strings, associated with throwable, which can be logged.
	 */
	private String getLoggableThrowableString(Throwable t) {
		// A null throwable becomes a placeholder line, so every throwable overload accepts null.
		if(t != null){
			if(t instanceof RentatixException) {
				// An RentatixException gets its error type as an extra first line, ahead of the
				// message and stack trace.
				return String.format("%1s\n%2s\n%3s", ((RentatixException)t).getErrorType(), t.getLocalizedMessage(), Log.getStackTraceString(t));
			}
			return String.format("%1s\n%2s", t.getLocalizedMessage(), Log.getStackTraceString(t));
		}
		return "[null exception]";
	}
	
	/**
	 * Sends a verbose log message to normal system log, if logging is enabled. Can use formatting input
	 * @param message Message to log
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void verbose(String message, Object... formatParams)
	{
		if (logEnabled())
		{
			try
			{
				// With no format arguments the message is logged verbatim, so a literal % in it
				// needs no escaping and cannot make String.format throw.
				if(formatParams.length == 0){
					Log.v(tag, message);
				}
				else{
					// A malformed pattern or a missing argument throws inside String.format. The
					// catch below swallows it and drops the whole message.
					Log.v(tag, String.format(message, formatParams));
				}
			}
			catch (Exception e)
			{
				/* To ensure that the app does not crash due to logging, do nothing  */ 
			}
		}
	}
	
	/**
	 *  Sends a verbose log message to normal system log, if logging is enabled. Auto-converts the message portion of the throwable
	 *  and can use formatting input
	 * @param message Message to log
	 * @param e a throwable that contains an error message and stack trace. See also {@link #error(String, Throwable, Object...)}
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void verbose(String message, Throwable e, Object... formatParams)
	{
		if (logEnabled())
		{
			try
			{
				// The message and the throwable go out as two separate log entries. If the message
				// fails to format, the inner catch swallows that and the throwable entry is still
				// written.
				verbose(message, formatParams);
				Log.v(tag, getLoggableThrowableString(e));
			}
			catch (Exception e1)
			{
				/* To ensure that the app does not crash due to logging, do nothing  */ 
			}
		}
	}
	
	/**
	 * Sends a debug log message to normal system log, if logging is enabled. Can use formatting input
	 * @param message Message to log
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void debug(String message, Object... formatParams)
	{	
		if (logEnabled())
		{
			try
			{
				if(formatParams.length == 0){
					Log.d(tag, message);
				}
				else{
					Log.d(tag, String.format(message, formatParams));
				}
			}
			catch (Exception e)
			{
				/* To ensure that the app does not crash due to logging, do nothing  */ 
			}
		}
	}
	
	/**
	 * Sends a debug log message to normal system log, if logging is enabled. Auto-converts the message portion of the throwable
	 * and can use formatting input
	 * @param message Message to log
	 * @param e a throwable that contains an error message and stack trace. See also {@link #error(String, Throwable, Object...)}
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void debug(String message, Throwable e, Object... formatParams)
	{ 
		if (logEnabled())
		{
			try
			{
				debug(message, formatParams);
				Log.d(tag, getLoggableThrowableString(e));
			}
			catch (Exception e1)
			{
				/* To ensure that the app does not crash due to logging, do nothing  */ 
			}
		}
	}
	
	/**
	 * Sends an error log message to normal system log. The error message is logged even if logging is disabled.<br>
	 * This should only be used for fatal errors that would indicate severe problem with the code or build.
	 * Can use formatting input
	 * @param message Message to log
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void error(String message, Object... formatParams)
	{
		// Not gated by logEnabled(): error-level output is always attempted.
		try
		{
			if(formatParams.length == 0){
				Log.e(tag, message);
			}
			else{
				Log.e(tag, String.format(message, formatParams));
			}
		}
		catch (Exception e)
		{
			/* To ensure that the app does not crash due to logging, do nothing  */ 
		}
	}
	
	/**
	 * Sends an error log message to normal system log. The error message is logged even if logging is disabled.<br>
	 * This should only be used for fatal errors that would indicate severe problem with the code or build.
	 * Auto-converts the message portion of the throwable and can use formatting input
	 * @param message Message to log
	 * @param e a throwable that contains an error message and stack trace. See also {@link #error(String, Object...)}
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void error(String message, Throwable e, Object... formatParams)
	{
		try {
			error(message, formatParams);
			Log.e(tag, getLoggableThrowableString(e));
		} catch (Exception e1) {
			/* To ensure that the app does not crash due to logging, do nothing  */ 
		}
	}
	
	/**
	 * Sends an error log message about an issue with Rentatix's initial configuration or core intialization. The error message is logged even if logging is disabled.<br>
	 * This should only be used for fatal errors that indicate a configuration error.
	 * Can use formatting input
	 * @param message Message to log
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void startupError(String message, Object... formatParams)
	{
		try
		{
			if(formatParams.length == 0){
				// Logs at error level exactly like error(), whatever logEnabled() returns.
				Log.e(tag, message);
			}
			else{
				Log.e(tag, String.format(message, formatParams));
			}
		}
		catch (Exception e)
		{
			/* To ensure that the app does not crash due to logging, do nothing  */ 
		}
	}

	/**
	 * Sends a startup error log message The error message is logged even if logging is disabled.<br>
	 * This should only be used for fatal errors that indicate a configuration error.
	 * Auto-converts the message portion of the throwable and can use formatting input
	 * @param message Message to log
	 * @param e a throwable that contains an error message and stack trace. See also {@link #error(String, Throwable, Object...)}
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void startupError(String message, Throwable e, Object... formatParams)
	{
		try {
			// The message goes through error() rather than startupError(). Both log at error level
			// with the same tag, so the output is identical.
			error(message, formatParams);
			Log.e(tag, getLoggableThrowableString(e));
		} catch (Exception e1) {
			/* To ensure that the app does not crash due to logging, do nothing  */ 
		}
	}

	/**
	 * Sends an information log message to normal system log, if logging is enabled.
	 * Can use formatting input
	 * @param message Message to log
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void info(String message, Object... formatParams)
	{  
		if (logEnabled())
		{
			try
			{
				if(formatParams.length == 0){
					Log.i(tag, message);
				}
				else{
					Log.i(tag, String.format(message, formatParams));
				}
			}
			catch (Exception e)
			{
				/* To ensure that the app does not crash due to logging, do nothing  */ 
			}
		}
	}
	
	/**
	 * Sends an information log message to normal system log, if logging is enabled.
	 * Auto-converts the message portion of the throwable and can use formatting input
	 * @param message Message to log
	 * @param e a throwable that contains an error message and stack trace. See also {@link #error(String, Throwable, Object...)}
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void info(String message, Throwable e, Object... formatParams)
    { 
            if (logEnabled())
            {
                    try
                    {
                            info(message, formatParams);
                            Log.i(tag, getLoggableThrowableString(e));
                    }
                    catch (Exception e1)
                    {
                    	/* To ensure that the app does not crash due to logging, do nothing  */ 
                    }
            }
    }
	
	/**
	 * Sends a warning log message to normal system log. The warning message is logged even if logging is disabled.<br>
	 * This should only be used for errors that are likely to indicate a code or build error but not necessarily a severe one.
	 * Can use formatting input
	 * @param message Message to log
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void warn(String message, Object... formatParams)
	{
		// Warnings are not gated by logEnabled().
		try
		{
			if(formatParams.length == 0){
				Log.w(tag, message);
			}
			else{
				Log.w(tag, String.format(message, formatParams));
			}
		}
		catch (Exception e)
		{
			/* To ensure that the app does not crash due to logging, do nothing  */ 
		}
	}
	
	/**
	 * Sends a warning log message to normal system log. The warning message is logged even if logging is disabled.<br>
	 * This should only be used for errors that are likely to indicate a code or build error but not necessarily a severe one.
	 * Auto-converts the message portion of the throwable and can use formatting input
	 * @param message Message to log
	 * @param e a throwable that contains an error message and stack trace. See also {@link #error(String, Throwable, Object...)}
	 * @param formatParams a vararg parameter that replaces variable values inside of the sting, "%1s"
	 * @see com.rentatix.aurasmasdk.util.ALog#logEnabled()
	 */
	public void warn(String message, Throwable e, Object... formatParams)
	{
		try {
			warn(message, formatParams);
			Log.w(tag, getLoggableThrowableString(e));
		} catch (Exception e1) {
			/* To ensure that the app does not crash due to logging, do nothing  */ 
		}
	}
}
