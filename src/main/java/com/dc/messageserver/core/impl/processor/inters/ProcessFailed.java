package com.dc.messageserver.core.impl.processor.inters;

/**
 * Checked exception a Processor throws when handling a command fails; it carries the cause.
 */
public class ProcessFailed extends Exception
{
  public ProcessFailed(String e, Throwable r)
  {
    super(e, r);
  }

  public ProcessFailed(String e)
  {
    super(e);
  }

  public ProcessFailed(Throwable r)
  {
    super(r);
  }
}
