/*
 * Checked exception that processors throw; the three constructors take a message, a cause, or
 * both.
 */
package com.dc.messageserver.core.impl.processor.inters;

public class ProcessFailed extends Exception
{
  public ProcessFailed(String message, Throwable cause)
  {
    super(message, cause);
  }

  public ProcessFailed(String message)
  {
    super(message);
  }

  public ProcessFailed(Throwable cause)
  {
    super(cause);
  }
}
